/*
 * Builds the browser link for a local resource. createUri looks up the checked-out branch through
 * the checkout factory and asks the mapping service to map the resource on that branch to a remote
 * resource. It then returns one URI that carries the line range. If mapping fails, it reports an
 * error notification and returns an empty collection. When openOnPreCommitBranch is set, it also
 * gets connection details for the mapped server and moves the remote resource onto the pre-commit
 * branch; the three server services are fetched only in that case and are null otherwise.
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
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Opens the given {@link ResourceReference} at the given line range in Melnevo
 * in the browser.
 */
public class OpenResourceInBrowserTask extends OpenInBrowserTaskBase {

	private final ResourceReference resource;
	private final IdeLineRange lineRange;
	/**
	 * When true, createUri reads serverManager, trustedCertificatesStore and
	 * proxyCredentialsService, and these three fields are non-null only in that case.
	 */
	private final boolean openOnPreCommitBranch;
	private final ICheckoutFactory checkoutFactory;
	private final IMelnevoServerManager serverManager;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;
	private final IResourceMappingService mappingService;

	/**
	 * Constructor. Initializes the {@link OpenResourceInBrowserTask} with the given
	 * arguments.
	 */
	public OpenResourceInBrowserTask(IServiceRegistry serviceRegistry, ResourceReference resource,
			IdeLineRange lineRange, boolean openOnPreCommitBranch) {
		super(serviceRegistry, "Opening resource in browser");
		this.resource = Objects.requireNonNull(resource);
		this.lineRange = Objects.requireNonNull(lineRange);
		this.openOnPreCommitBranch = openOnPreCommitBranch;
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		// The server services are looked up only for the pre-commit path because createUri reads
		// them nowhere else, so the flag and these fields must stay in step.
		if (openOnPreCommitBranch) {
			serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
			trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
			proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
		} else {
			serverManager = null;
			trustedCertificatesStore = null;
			proxyCredentialsService = null;
		}
		mappingService = serviceRegistry.getService(IResourceMappingService.class);
	}

	/**
	 * Constructor. Initializes the {@link OpenResourceInBrowserTask} with the given
	 * arguments. The given resource will be opened without a line range.
	 */
	public OpenResourceInBrowserTask(IServiceRegistry serviceRegistry, ResourceReference resource) {
		// An unspecified range with false means the link has no line range and stays on the mapped
		// branch, so no server services are fetched.
		this(serviceRegistry, resource, IdeLineRange.unspecified(), false);
	}

	@Override
	protected Collection<URI> createUri() {
		// A resource with no checked-out branch gives a null branch name, which is passed to the
		// mapping service as is.
		String branchName = CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource).orElse(null);
		ResourceMappingResult mappingResult = mappingService.map(new VcsResourceReference(resource, branchName));

		// On failure the notification names the resource and the mapping failure, and no URI is
		// returned.
		if (!mappingResult.isSuccessful()) {
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					MappingsNotifications.mappingProblem(resource, mappingResult.getMappingFailure()));
			return Collections.emptyList();
		}

		RemoteResourceReference remoteResource = mappingResult.getRemoteResource();

		if (openOnPreCommitBranch) {
			URI serverUrl = mappingResult.getServerUrl();
			// The notification service and the DIRECT/ERROR cause and severity are handed over so
			// a failure can be reported there; an empty result then returns no URI without a
			// second notification here.
			MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils.getConnectionDetailsOrReport(
					serverUrl, serverManager, proxyCredentialsService, trustedCertificatesStore, notificationService,
					ENotificationCause.DIRECT, ENotificationSeverity.ERROR).orElse(null);

			if (connectionDetails == null) {
				return Collections.emptyList();
			}

			// The pre-commit variant depends on the connection's server credentials, and lineRange
			// is later applied to this rewritten resource.
			remoteResource = PreCommitUtils.onPrecommitBranch(remoteResource, connectionDetails.getServerCredentials());
		}

		// On success there is exactly one URI; the two-argument constructor makes this an
		// unspecified range.
		return Collections.singleton(MappingUris.createUri(remoteResource, lineRange));
	}
}
