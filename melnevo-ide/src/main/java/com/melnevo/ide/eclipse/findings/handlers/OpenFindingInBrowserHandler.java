/*
 * Opens the selected finding in the browser with no dialog. It hands a task to the task executor
 * from the plug-in's service registry.
 */
package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.tasks.OpenFindingInBrowserTask;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import javax.inject.Named;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

/** Opens the selected finding on the Melnevo server in the web browser. */
public class OpenFindingInBrowserHandler {

	/** Whether the selection is a finding. */
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object selection) {
		// Unlike the flagging handlers, any finding qualifies here, whether or not it has a base
		// branch. A missing selection is null and yields false.
		return selection instanceof IdeFinding;
	}

	/** Opens the finding. */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) IdeFinding finding) {
		IServiceRegistry serviceRegistry = EclipseServiceRegistry.getInstance();
		// The notification cause is always DIRECT, whatever triggered the command, and the task's
		// outcome is left to the executor.
		serviceRegistry.getService(ITaskExecutor.class)
				.execute(new OpenFindingInBrowserTask(serviceRegistry, ENotificationCause.DIRECT, finding));
	}
}
