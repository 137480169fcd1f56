/*
 * Lets the user verify the IDE configuration for a folder picked in the IDE. A selected file is
 * resolved to its folder, turned into a resource reference and handed, with the project-scoped
 * service registry, to a verification task on the project's task executor. The task is subclassed
 * inline so that, once the verification itself has run, it posts an information notification to
 * the same project.
 */
package com.melnevo.ide.intellij.mappings.actions;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.mappings.tasks.VerifyIdeConfigurationTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.notification.NotificationUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundleAction;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Verifies the IDE configuration for the selected folder and notifies the user when done.
 */
public class VerifyIdeConfigurationAction extends MessageBundleAction {
	private static final Logger LOGGER = LogManager.getLogger(VerifyIdeConfigurationAction.class);

	public VerifyIdeConfigurationAction() {
		super(VerifyIdeConfigurationAction.class, MelnevoIcons.Actions.VERIFY_IDE_CONFIGURATION);
	}

	@Override
	public void actionPerformed(@NonNull AnActionEvent event) {
		Project project = event.getProject();
		// A disposed project has no usable services, so the action stops before any lookup.
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			return;
		}

		VirtualFile selectedResource = event.getData(CommonDataKeys.VIRTUAL_FILE);
		if (selectedResource == null) {
			return;
		}

		// Choosing a file verifies the folder that contains it, so the action works on files as
		// well as folders.
		VirtualFile selectedFolder = selectedResource.isDirectory() ? selectedResource : selectedResource.getParent();
		// If the folder cannot be mapped to a resource reference, the action quietly does nothing.
		ResourceReference resourceReference = ResourceReferences.fromVirtualFile(selectedFolder).orElse(null);
		if (resourceReference == null) {
			return;
		}

		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		taskExecutor.execute(new VerifyIdeConfigurationTask(serviceRegistry, ENotificationCause.DIRECT,
				resourceReference) {
			@Override
			protected void run() {
				// The base verification runs first, so the notification appears only after it
				// returns; if it throws, no notification is posted.
				super.run();

				// The group id must match a notification group the plugin registers, or the lookup
				// yields nothing usable.
				NotificationGroup notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup(
						"com.melnevo.ide.intellij.notificationGroups.VerifyIdeConfigurationFinished");
				Notification notification =
						NotificationUtils.createNotification(notificationGroup, NotificationType.INFORMATION,
								MelnevoIcons.Notifications.DONE, notificationGroup.getDisplayId(),
								MessageBundles.getMessage(getClass(),
										"VerifyIdeConfigurationAction.verifyIdeConfigurationFinished" +
												".notificationGroup"),
								MessageBundles.getMessage(getClass(),
										"VerifyIdeConfigurationAction.verifyIdeConfigurationFinished.content"));

				// The notification goes to the project captured from the triggering event.
				notification.notify(project);
			}
		});
	}
}
