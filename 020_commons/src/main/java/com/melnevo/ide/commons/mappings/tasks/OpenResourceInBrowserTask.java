/*
 * Takes one local resource and turns it into a single browser URI. It looks up the resource's
 * checked-out branch and maps it to a Melnevo resource through the mapping service. If the
 * pre-commit flag is set, it moves that remote resource onto the pre-commit branch using the
 * server's authentication info. It then builds the URI with the optional line selection. If the
 * mapping fails or no credentials exist for the server, it reports an ERROR notification and
 * returns an empty list, so nothing is opened. The server manager is fetched only when the
 * pre-commit flag is set, and `createUri` reads it only in that case.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.melnevo.ide.commons.browser.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.findings.IdeLineRange;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/** Opens the given {@link ResourceReference} in the browser. */
public class OpenResourceInBrowserTask extends OpenInBrowserTaskBase {

	private final ResourceReference resource;

	private final IdeLineRange lineRange;

	private final boolean openOnPreCommitBranch;

	private final ICheckoutFactory checkoutFactory;

	private final IResourceMappingService mappingService;

	private final IMelnevoServerManager serverManager;

	public OpenResourceInBrowserTask(IServiceRegistry serviceRegistry, ResourceReference resource,
			IdeLineRange lineRange, boolean openOnPreCommitBranch) {
		super(serviceRegistry, "Opening resource in browser");
		this.resource = Objects.requireNonNull(resource);
		this.lineRange = Objects.requireNonNull(lineRange);
		this.openOnPreCommitBranch = openOnPreCommitBranch;
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		if (openOnPreCommitBranch) {
			this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		} else {
			this.serverManager = null;
		}
		this.mappingService = serviceRegistry.getService(IResourceMappingService.class);
	}

	public OpenResourceInBrowserTask(IServiceRegistry serviceRegistry, ResourceReference resource) {
		// Convenience form that has no line selection and no pre-commit branch, so the server
		// manager field stays null.
		this(serviceRegistry, resource, IdeLineRange.unspecified(), false);
	}

	@Override
	protected Collection<URI> createUri() {
		// A resource with no checked-out branch passes a null branch into the
		// `VcsResourceReference` rather than stopping here.
		String branch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource).orElse(null);
		ResourceMappingResult mappingResult = mappingService.map(new VcsResourceReference(resource, branch));
		// The failure must be read only on a failed result, because a successful result throws
		// `IllegalStateException` from `getMappingFailure`.
		if (!mappingResult.isSuccessful()) {
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					MappingsNotifications.mappingProblem(resource, mappingResult.getMappingFailure()));
			return Collections.emptyList();
		}
		RemoteResourceReference remoteResource = mappingResult.getRemoteResource();

		if (openOnPreCommitBranch) {
			URI serverUrl = mappingResult.getServerUrl();
			// Credentials are looked up by the server URL of the mapped resource, so a server
			// without stored credentials ends the task with `ServerUrlNotFoundNotification`.
			AuthenticationInfo info = serverManager.getAuthenticationInfo(serverUrl).orElse(null);
			if (info == null) {
				notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
						new ServerUrlNotFoundNotification(serverUrl));
				return Collections.emptyList();
			}
			// Replaces the mapped resource, so the URI built below points at the pre-commit branch
			// and not at the checked-out one.
			remoteResource = PreCommitUtils.onPrecommitBranch(remoteResource, info);
		}

		return Collections.singleton(MappingUris.createUri(remoteResource, lineRange));
	}
}
