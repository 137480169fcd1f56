/*
 * Opens each URI that a subclass computes in the web browser, keeps trying after individual
 * failures, and then raises a single error notification that lists every URI that failed.
 */
package com.melnevo.ide.commons.browser.tasks;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.browser.services.IWebBrowserService;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for tasks that open URLs in the web browser.
 */
public abstract class OpenInBrowserTaskBase extends TaskBase<Void> {

	/**
	 * Protected so subclasses can report their own notifications, e.g. when computing the URIs
	 * fails.
	 */
	protected final INotificationService notificationService;

	private final IWebBrowserService webBrowser;

	/**
	 * Both services are fetched once here. The task runs invisibly under the given cause.
	 */
	protected OpenInBrowserTaskBase(IServiceRegistry serviceRegistry, String taskName, ENotificationCause cause) {
		super(taskName, cause, ETaskVisibility.INVISIBLE);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.webBrowser = serviceRegistry.getService(IWebBrowserService.class);
	}

	@Override
	protected final void run() {
		ImmutableList<URI> urisToOpen = computeUrlsToOpen();
		List<URI> failedToOpen = new ArrayList<>();
		// An empty list opens nothing and reports nothing.
		for (URI uri : urisToOpen) {
			boolean succeeded = webBrowser.open(uri);
			if (!succeeded) {
				failedToOpen.add(uri);
			}
		}

		// Failures are collected first so the user gets one notification rather than one per URI.
		if (!failedToOpen.isEmpty()) {
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new FailedOpenUrisNotification(failedToOpen));
		}
	}

	protected abstract ImmutableList<URI> computeUrlsToOpen();
}
