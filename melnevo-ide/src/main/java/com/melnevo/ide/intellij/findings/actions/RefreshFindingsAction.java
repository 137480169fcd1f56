/*
 * Lets the user trigger a findings refresh by broadcasting on the project's message bus instead of
 * fetching anything itself. The constructor sets the localized text, description and icon.
 * actionPerformed publishes refreshFindings() on REFRESH_FINDINGS_TOPIC, and the listeners
 * subscribed to that topic through IRefreshFindingsListener do the actual work. The nested
 * interface and the topic form the contract between this action and those subscribers.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

/** Publishes a refresh event for the findings on the project's message bus. */
public class RefreshFindingsAction extends DumbAwareAction {

	private static final Logger LOGGER = LogManager.getLogger(RefreshFindingsAction.class);

	public RefreshFindingsAction() {
		super(MessageBundles.getMessage(RefreshFindingsAction.class, "RefreshFindingsAction.text"),
				MessageBundles.getMessage(RefreshFindingsAction.class, "RefreshFindingsAction.description"),
				MelnevoIcons.Actions.REFRESH);
	}

	/**
	 * The topic for refresh events.
	 *
	 * @see IRefreshFindingsListener
	 */
	public static final Topic<IRefreshFindingsListener> REFRESH_FINDINGS_TOPIC = Topic.create("Refresh Findings",
			IRefreshFindingsListener.class);

	@Override
	public void actionPerformed(@NonNull AnActionEvent event) {
		Project project = event.getProject();
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			return;
		}
		// syncPublisher calls every subscribed listener on the calling thread before
		// actionPerformed returns.
		project.getMessageBus().syncPublisher(REFRESH_FINDINGS_TOPIC).refreshFindings();
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// Unlike the task-based actions in this package, this action declares EDT for its updates.
		return ActionUpdateThread.EDT;
	}

	/** Listener interface for events on the {@link #REFRESH_FINDINGS_TOPIC topic}. */
	public interface IRefreshFindingsListener {

		/** Listener method for refresh events. */
		void refreshFindings();
	}
}
