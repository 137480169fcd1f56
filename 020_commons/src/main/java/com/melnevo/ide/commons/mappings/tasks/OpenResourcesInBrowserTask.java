/*
 * Builds one browser URI for each of several local resources. Each resource goes through its own
 * pipeline: checked-out branch lookup, mapping through the mapping service, an optional move to
 * the pre-commit branch, then URI creation without a line selection. A resource that cannot be
 * mapped is reported as a WARNING and skipped. A resource whose server has no credentials is
 * reported as an ERROR and skipped. In both cases the remaining resources are still opened. An
 * empty resource collection yields an empty URI list.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.google.common.collect.ImmutableCollection;
import com.melnevo.ide.commons.browser.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.findings.PreCommitUtils;
import com.melnevo.ide.commons.mappings.MappingUris;
import com.melnevo.ide.commons.mappings.MappingsNotifications;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

/** Opens the given {@link ResourceReference resources} in the browser. */
public class OpenResourcesInBrowserTask extends OpenInBrowserTaskBase {

	private final ImmutableCollection<ResourceReference> resources;

	private final boolean openOnPreCommitBranch;

	private final ICheckoutFactory checkoutFactory;

	private final IResourceMappingService mappingService;

	private final IMelnevoServerManager serverManager;

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry,
			ImmutableCollection<ResourceReference> resources, boolean openOnPreCommitBranch) {
		super(serviceRegistry, "Opening resources in browser");
		this.resources = resources;
		this.openOnPreCommitBranch = openOnPreCommitBranch;
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		// The server manager is needed only by the pre-commit helper, so without the flag it stays
		// null and that helper is never called.
		if (openOnPreCommitBranch) {
			this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		} else {
			this.serverManager = null;
		}
		this.mappingService = serviceRegistry.getService(IResourceMappingService.class);
	}

	@Override
	protected Collection<URI> createUri() {
		Collection<URI> uris = new ArrayList<>();
		// URIs are added in the collection's iteration order, so the browser receives them in that
		// order minus any skipped resources.
		for (ResourceReference resource : resources) {
			String branch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource).orElse(null);

			ResourceMappingResult mappingResult = mappingService.map(new VcsResourceReference(resource, branch));
			if (!mappingResult.isSuccessful()) {
				// Mapping failures here are only warnings, unlike the single-resource task,
				// because the other resources can still be opened.
				notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.WARNING,
						MappingsNotifications.mappingProblem(resource, mappingResult.getMappingFailure()));
				continue;
			}

			RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
			if (openOnPreCommitBranch) {
				Optional<RemoteResourceReference> remoteResourceOnPrecommit = mapRemoteResourceToPrecommitBranch(
						mappingResult);
				// An empty result means no credentials were found; the helper has already reported
				// that, so this line only skips the resource.
				if (remoteResourceOnPrecommit.isEmpty()) {
					continue;
				}
				remoteResource = remoteResourceOnPrecommit.get();
			}

			// No line range is passed, so folders and projects can be opened here without tripping
			// the folder check in `createUri`.
			uris.add(MappingUris.createUri(remoteResource));
		}

		return uris;
	}

	/**
	 * Returns the mapped resource moved onto the pre-commit branch, or empty after reporting
	 * `ServerUrlNotFoundNotification`. It assumes the server manager is non-null, which holds only
	 * when the pre-commit flag is set.
	 */
	private Optional<RemoteResourceReference> mapRemoteResourceToPrecommitBranch(ResourceMappingResult mappingResult) {
		URI serverUrl = mappingResult.getServerUrl();
		// The lookup repeats for every resource, so two resources on the same server without
		// credentials produce two error notifications.
		AuthenticationInfo info = serverManager.getAuthenticationInfo(serverUrl).orElse(null);
		if (info == null) {
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerUrlNotFoundNotification(serverUrl));
			return Optional.empty();
		}

		RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
		return Optional.of(PreCommitUtils.onPrecommitBranch(remoteResource, info));
	}
}
