/*
 * A browser task that turns one local resource and a line range into a link on the server. It maps
 * the resource through the mapping service, and on failure it reports a notification and returns
 * no URI. On success it resolves the branch and builds a single URI from the mapped remote
 * resource.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.melnevo.ide.commons.findings.LineRange;
import com.melnevo.ide.commons.mappings.MappingUris;
import com.melnevo.ide.commons.mappings.MappingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/** Opens a resource in the browser. */
public class OpenResourceInBrowserTask extends OpenInBrowserTaskBase {

	protected final ICheckoutFactory checkoutFactory;

	protected final IResourceMappingService mappingService;

	protected final ResourceReference resource;

	protected final LineRange lineRange;

	public OpenResourceInBrowserTask(IServiceRegistry serviceRegistry, ResourceReference resource,
									 LineRange lineRange) {
		super(serviceRegistry, "Opening resource in browser");
		this.resource = Objects.requireNonNull(resource);
		this.lineRange = Objects.requireNonNull(lineRange);
		// Both services are fetched from the registry once, at construction, so they must already
		// be registered when the task is created.
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		mappingService = serviceRegistry.getService(IResourceMappingService.class);
	}

	public OpenResourceInBrowserTask(IServiceRegistry serviceRegistry, ResourceReference resource) {
		// Passes LineRange.unspecified() instead of null because the main constructor rejects a
		// null line range.
		this(serviceRegistry, resource, LineRange.unspecified());
	}

	@Override
	protected Collection<URI> createUri() {

		ResourceMappingResult mappingResult = mappingService.map(resource);
		// A mapping failure is shown to the user as a DIRECT notification, and an empty list is
		// returned instead of throwing.
		if (!mappingResult.isSuccessful()) {
			notificationService
					.reportNotification(ENotificationCause.DIRECT,
							Notifications.mappingProblem(resource, mappingResult.getMappingFailure())
					);

			return Collections.emptyList();
		}

		// The branch may be absent, and a null branch is passed on unchanged to
		// VcsResourceReference.
		String branchName = MappingUtils.getBranch(checkoutFactory, resource, mappingResult).orElse(null);

		RemoteResourceReference remoteResource = mappingResult.getMappedResource(
				new VcsResourceReference(resource, branchName));
		// The line range given at construction is applied here, so the result always holds exactly
		// one URI.
		return Collections.singleton(MappingUris.createUri(remoteResource, lineRange));
	}

}
