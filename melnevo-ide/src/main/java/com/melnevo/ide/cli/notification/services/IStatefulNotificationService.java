package com.melnevo.ide.cli.notification.services;

import com.melnevo.ide.commons.notification.services.INotificationService;

/**
 * A {@link INotificationService} that retains some type of state, allowing to query whether any errors have been
 * notified before this point.
 */
public interface IStatefulNotificationService extends INotificationService {

	/**
	 * Whether any error notifications have been received by this service so far.
	 */
	boolean hasErrorsNotified();
}
