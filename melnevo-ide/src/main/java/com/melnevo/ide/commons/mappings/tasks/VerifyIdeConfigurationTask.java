/*
 * Checks that a local folder and the mapping roots found for it map to folders on a Melnevo
 * server, turning each problem into an error notification instead of an exception. run gathers the
 * potential mapping roots, maps them with their checked-out branches via mapRoots, and passes the
 * successful results to validateResourceTypesOfMappingRoots. That method obtains connection
 * details and checks that the server is enabled before validateResourceTypeOfMappingRoot asks the
 * connector service for the remote resource type. All steps share the cause given at construction
 * and the services fetched from the registry.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorServiceUtils;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.MappingServiceUtils;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.UnexpectedResourceTypeNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Verifies that a resource is mapped correctly using Melnevo queries. */
public class VerifyIdeConfigurationTask extends TaskBase<Void> {

	private static final Logger LOGGER = LogManager.getLogger(VerifyIdeConfigurationTask.class);

	private final ResourceReference folderReference;

	private final INotificationService notificationService;
	private final ICheckoutFactory checkoutFactory;
	private final IResourceMappingService resourceMappingService;
	private final IMelnevoConnectorService connectorService;
	private final IMelnevoServerManager serverManager;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;

	/**
	 * Validates that the given folder and the mapping roots found for it map to folders in
	 * Melnevo. Failures become error notifications rather than exceptions.
	 */
	public VerifyIdeConfigurationTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			ResourceReference folderReference) {
		super("Verifying IDE Configuration", cause, ETaskVisibility.OBVIOUS);

		// A reference that is not a folder is rejected with IllegalArgumentException, since the
		// remote side is later expected to be a FOLDER.
		Preconditions.checkArgument(folderReference.isFolder());
		this.folderReference = Objects.requireNonNull(folderReference);

		// All collaborators are fetched once from the registry; besides the folder, the task keeps
		// no other state.
		notificationService = serviceRegistry.getService(INotificationService.class);
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, folderReference);

		Set<ResourceReference> mappingRoots = resourceMappingService.findPotentialMappingRoots(folderReference);
		// The predicate calls folderReference.isAtOrBelow on each root, so the flag is true only
		// when that call returns false for every root; with an empty set, noneMatch yields true.
		boolean noMappingRootAtOrBelowTargetFolder = mappingRoots.stream().noneMatch(folderReference::isAtOrBelow);
		if (noMappingRootAtOrBelowTargetFolder) {
			// In that case the folder itself is mapped and validated as well, before the roots;
			// for an empty root set this is the only real work, because the next call then gets an
			// empty list.
			validateResourceTypesOfMappingRoots(mapRoots(Set.of(folderReference)));
		}

		validateResourceTypesOfMappingRoots(mapRoots(mappingRoots));

		LOGGER.traceExit();
	}

	/**
	 * Returns successful mapping results for the given mapping roots. Failed mappings log an error notification.
	 */
	private List<ResourceMappingResult> mapRoots(Set<ResourceReference> mappingRoots) {
		List<ResourceMappingResult> validResults = new ArrayList<>();
		for (ResourceReference mappingRoot : mappingRoots) {
			// A root with no detectable branch is still mapped, with a null branch.
			String branch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, mappingRoot).orElse(null);
			// getMappingResultOrReport receives the notification service, cause and ERROR
			// severity, so failures are reported there and yield an empty Optional that adds
			// nothing; the returned list follows the set's iteration order.
			MappingServiceUtils.getMappingResultOrReport(resourceMappingService,
							new VcsResourceReference(mappingRoot, branch), notificationService, getCause(),
							ENotificationSeverity.ERROR)
					.ifPresent(validResults::add);
		}
		return validResults;
	}

	/**
	 * A missing connection or a disabled server skips that result through continue. The results
	 * after it in the list are still checked.
	 */
	private void validateResourceTypesOfMappingRoots(List<ResourceMappingResult> validMappingResults) {
		for (ResourceMappingResult mappingResult : validMappingResults) {

			URI serverUrl = mappingResult.getServerUrl();
			MelnevoConnectionDetails connectionDetails;
			Optional<MelnevoConnectionDetails> optionalConnectionDetails = MelnevoServerManagerUtils.
					getConnectionDetailsOrReport(
							serverUrl, serverManager, proxyCredentialsService, trustedCertificatesStore,
							notificationService, getCause(), ENotificationSeverity.ERROR);
			// An empty Optional means no connection details could be obtained for this server, so
			// the result is skipped without any call to the connector.
			if (optionalConnectionDetails.isEmpty()) {
				continue;
			} else {
				connectionDetails = optionalConnectionDetails.get();
			}

			// The enabled check comes after the connection lookup, so a disabled server is
			// reported only when its details exist.
			if (!serverManager.isServerEnabled(serverUrl)) {
				notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
						new ServerDisabledNotification(serverUrl));
				continue;
			}

			validateResourceTypeOfMappingRoot(mappingResult, serverUrl, connectionDetails);
		}
	}

	private void validateResourceTypeOfMappingRoot(ResourceMappingResult mappingResult, URI serverUrl,
			MelnevoConnectionDetails connectionDetails) {
		// The local resource is only used to describe a wrong type in the notification; the remote
		// project, branch and code path drive the query.
		ResourceReference localResource = mappingResult.getLocalResource().getResource();
		RemoteResourceReference remoteResource = mappingResult.getRemoteResource();

		String projectId = remoteResource.getMelnevoProject();
		// A remote reference without a branch passes null on to getResourceType.
		String branch = remoteResource.getBranch().orElse(null);
		CodePath codePath = remoteResource.getCodePath();
		try {
			EResourceType resourceType = connectorService
					.getResourceType(connectionDetails, projectId, branch, codePath);
			// Any type other than FOLDER, including a null result, counts as a mismatch and is
			// reported as an error.
			if (resourceType != EResourceType.FOLDER) {
				notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
						new UnexpectedResourceTypeNotification(localResource, remoteResource));
			}
		} catch (NetworkExceptionBase e) {
			// Each of the three handled failures turns into a distinct error notification;
			// exceptions of other types are not caught here and leave the task.
			MelnevoConnectorServiceUtils
					.reportNetworkException(e, notificationService, getCause(), ENotificationSeverity.ERROR);
		} catch (ProjectNotFoundException e) {
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(serverUrl, projectId));
		} catch (BranchNotFoundException e) {
			// The notification names the branch that was queried, which may be null.
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new MelnevoBranchNotFoundNotification(serverUrl, projectId, branch));
		}
	}

}
