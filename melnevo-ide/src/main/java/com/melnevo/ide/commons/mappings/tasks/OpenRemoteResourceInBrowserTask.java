/*
 * Opens a remote resource that has already been resolved, so it needs no branch lookup, mapping or
 * credential step. The caller supplies the notification cause. `computeUrlsToOpen` always returns
 * exactly one URI, with no line selection.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.browser.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.mappings.MappingUris;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import java.net.URI;
import java.util.Objects;

/** Opens the given {@link RemoteResourceReference} in the browser. */
public class OpenRemoteResourceInBrowserTask extends OpenInBrowserTaskBase {

	private final RemoteResourceReference remoteResource;

	public OpenRemoteResourceInBrowserTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			RemoteResourceReference remoteResource) {
		super(serviceRegistry, "Opening resource in browser", cause);
		this.remoteResource = Objects.requireNonNull(remoteResource);
	}

	@Override
	protected ImmutableList<URI> computeUrlsToOpen() {
		// With no line range, `createUri` accepts folders as well as files. The URI is the server
		// URL, then `metrics.html#/`, then the escaped project and path, plus `?t=` when the
		// resource has a branch.
		return ImmutableList.of(MappingUris.createUri(remoteResource));
	}
}
