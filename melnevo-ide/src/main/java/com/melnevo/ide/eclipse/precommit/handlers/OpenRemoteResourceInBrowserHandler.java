package com.melnevo.ide.eclipse.precommit.handlers;

import com.melnevo.ide.commons.mappings.tasks.OpenRemoteResourceInBrowserTask;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

/** Opens the remote resource selected in the pre-commit results part on the Melnevo server in the web browser. */
public class OpenRemoteResourceInBrowserHandler {

	/** Whether the selection is a remote resource. */
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object selection) {
		return selection instanceof RemoteResourceReference;
	}

	/** Opens the resource. */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) RemoteResourceReference resource,
			IServiceRegistry serviceRegistry) {
		serviceRegistry.getService(ITaskExecutor.class)
				.execute(new OpenRemoteResourceInBrowserTask(serviceRegistry, ENotificationCause.DIRECT, resource));
	}
}
