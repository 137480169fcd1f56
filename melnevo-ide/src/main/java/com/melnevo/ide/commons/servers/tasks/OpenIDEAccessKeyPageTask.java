/*
 * A browser task that opens the access-key section of a server's user page. The constructor
 * rejects a null URL, and computeUrlsToOpen builds that single URL.
 */
package com.melnevo.ide.commons.servers.tasks;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.browser.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.util.net.UriUtils;

import java.net.URI;
import java.util.Objects;

/**
 * Task to open the server's access key page in the browser.
 */
public class OpenIDEAccessKeyPageTask extends OpenInBrowserTaskBase {

	private final URI serverUrl;

	public OpenIDEAccessKeyPageTask(IServiceRegistry serviceRegistry, ENotificationCause cause, URI serverUrl) {
		super(serviceRegistry, "Opening access key page", cause);
		this.serverUrl = Objects.requireNonNull(serverUrl);
	}

	@Override
	protected ImmutableList<URI> computeUrlsToOpen() {
		return ImmutableList.of(UriUtils.ensurePathHasTrailingSlash(serverUrl).resolve("user.html#access-key"));
	}

}
