/*
 * Base for notification services that filters each reported notification through a visibility
 * oracle and then dispatches it to itself as the visitor. Subclasses implement only the per-type
 * visitor callbacks and never see notifications the oracle hides.
 */
package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.notification.impl.INotificationVisitor;
import com.melnevo.ide.commons.notification.services.INotificationMemory;
import com.melnevo.ide.commons.notification.services.INotificationService;

import java.net.URI;
import java.util.function.Supplier;

/**
 * A base class for {@link INotificationService} implementations that take care of using the centralized
 * {@link NotificationVisibilityOracle notification visibility oracle}.
 */
public abstract class NotificationServiceBase implements INotificationVisitor, INotificationService {

	/**
	 * CREDENTIAL_HELPER_DOCS_URL reuses this same URI, so changing this target moves both links.
	 */
	public static final URI SERVER_CREDENTIALS_DOCS_URL = URI.create(
			"https://docs.melnevo.com/reference/cli/melnevo-dev/#supplying-server-credentials");

	/** Documents credential helpers, which are one way of supplying server credentials. */
	public static final URI CREDENTIAL_HELPER_DOCS_URL = SERVER_CREDENTIALS_DOCS_URL;

	public static final URI FINDING_EXCLUSION_DOCS_URL = URI.create(
			"https://docs.melnevo.com/reference/admin-settings/server-settings/#finding-exclusion-false-positives-and-tolerated-findings");

	private final NotificationVisibilityOracle visibilityOracle;

	protected NotificationServiceBase(Supplier<INotificationMemory> memorySupplier) {
		// One oracle per service instance, built from the given memory supplier and used for every
		// reportNotification call.
		visibilityOracle = new NotificationVisibilityOracle(memorySupplier);
	}

	@Override
	public void reportNotification(ENotificationCause cause, ENotificationSeverity severity, INotification<?> notification) {
		ENotificationVisibility visibility = visibilityOracle.decideVisibility(cause, severity, notification);
		// INVISIBLE notifications are dropped here, so accept is never called for them and no
		// visitor callback runs.
		if (visibility != ENotificationVisibility.INVISIBLE) {
			notification.accept(this, severity, visibility);
		}
	}
}
