package com.melnevo.ide.commons.mappings.tasks;

import com.melnevo.ide.commons.browser.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.mappings.MappingUris;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/** Opens the given {@link RemoteResourceReference} in the browser. */
public class OpenRemoteResourceInBrowserTask extends OpenInBrowserTaskBase {

	private final RemoteResourceReference remoteResource;

	public OpenRemoteResourceInBrowserTask(IServiceRegistry serviceRegistry, RemoteResourceReference remoteResource) {
		super(serviceRegistry, "Opening resource in browser");
		// Null is rejected at construction, so the problem surfaces here rather than when the task
		// runs.
		this.remoteResource = Objects.requireNonNull(remoteResource);
	}

	@Override
	protected Collection<URI> createUri() {
		// The reference is already remote, so no mapping step is needed; it always yields exactly
		// one URI, with no line selection.
		return Collections.singleton(MappingUris.createUri(remoteResource));
	}
}
