package com.melnevo.ide.intellij.findings.messagingsystem;

import com.intellij.util.messages.Topic;
import com.melnevo.ide.commons.findings.services.IFindingsListener;

/**
 * Listener for new findings. The {@link com.intellij.util.messages.MessageBus} can be used to register listeners.
 */
public interface IFindingsSubscriber extends IFindingsListener {

    /**
     * The single topic shared by FindingsPublisher, which publishes on it, and FindingsToolWindow,
     * which subscribes to it.
     */
    Topic<IFindingsSubscriber> NEW_FINDINGS_TOPIC = Topic.create("New Findings", IFindingsSubscriber.class);
}
