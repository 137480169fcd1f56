/*
 * Broadcasts a refresh request on the project's message bus, so each listener subscribed to
 * REFRESH_FINDINGS_TOPIC in that project receives refreshFindings().
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

/**
 * Refreshes all findings in related views.
 */
public class RefreshFindingsAction extends DumbAwareAction {

	public static final Topic<IRefreshFindingsListener> REFRESH_FINDINGS_TOPIC =
			Topic.create("Refresh Findings", IRefreshFindingsListener.class);

	@Override
	public void actionPerformed(@NotNull AnActionEvent event) {
		Project project = event.getProject();
		// Without an open project there is no bus to publish on, so the action does nothing.
		if (project == null) {
			return;
		}
		MessageBus messageBus = project.getMessageBus();
		// syncPublisher calls each subscriber directly on the current thread before this method
		// returns.
		messageBus.syncPublisher(REFRESH_FINDINGS_TOPIC).refreshFindings();
	}

	public interface IRefreshFindingsListener {
		/** Triggers the refresh of all relevant components. */
		void refreshFindings();
	}

}
