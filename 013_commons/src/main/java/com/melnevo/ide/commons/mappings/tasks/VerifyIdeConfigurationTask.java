/*
 * Checks that a local folder and its potential mapping roots each map to a remote resource that
 * exists as a folder on an enabled server, and reports the problems it finds as error
 * notifications instead of failing. run gets the roots from the mapping service and maps each root
 * under its checked-out branch. For each mapping that succeeds, it gets connection details, checks
 * that the server is enabled, and asks the connector for the remote resource type. A problem with
 * one root is reported and the loop moves on to the next, so a single run can raise several
 * notifications.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.MappingServiceUtils;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ConnectionFailureNotification;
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
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Verifies the IDE configuration of a given folder: the folder and its potential mapping roots (see
 * {@link IResourceMappingService#findPotentialMappingRoots}) must map to a {@link RemoteResourceReference} on an
 * enabled server, and the resource type of each mapped remote resource must be a folder.
 */
public class VerifyIdeConfigurationTask extends TaskBase<Void> {
	private static final Logger LOGGER = LogManager.getLogger(VerifyIdeConfigurationTask.class);
	private final ResourceReference folderReference;
	/**
	 * The services are fetched once from the registry in the constructor and shared by every
	 * validation step; the task keeps no other state besides the folder.
	 */
	private final INotificationService notificationService;
	private final ICheckoutFactory checkoutFactory;
	private final IResourceMappingService resourceMappingService;
	private final IMelnevoConnectorService connectorService;
	private final IMelnevoServerManager serverManager;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;

	/**
	 * Builds a visible task for the given folder; a file reference makes the folder check throw
	 * IllegalArgumentException, and a null reference already fails there on the isFolder call.
	 */
	public VerifyIdeConfigurationTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			ResourceReference folderReference) {
		super("Verifying IDE Configuration", cause, ETaskVisibility.OBVIOUS);

		Preconditions.checkArgument(folderReference.isFolder());

		this.folderReference = Objects.requireNonNull(folderReference);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		this.proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, folderReference);

		Set<ResourceReference> mappingRoots = resourceMappingService.findPotentialMappingRoots(folderReference);
		// folderReference::isAtOrBelow tests whether the folder lies at or below a root. When no
		// root covers it, including when the root set is empty, the folder itself is mapped and
		// validated first so it is not left unchecked. Example: roots {/a/b} and folder /a leave
		// /a uncovered, so /a is checked, then /a/b.
		if (mappingRoots.stream().noneMatch(folderReference::isAtOrBelow)) {
			validateResourceTypesOfMappingRoots(mapRoots(Set.of(folderReference)));
		}
		// The roots are validated in every case after the folder, so a root equal to the folder is
		// checked only here.
		validateResourceTypesOfMappingRoots(mapRoots(mappingRoots));

		LOGGER.traceExit();
	}

	/**
	 * Maps each root, paired with its checked-out branch, to a mapping result. MappingServiceUtils
	 * reports roots that cannot be mapped as errors and they are left out, so the returned list
	 * can be shorter than the input or empty.
	 */
	private List<ResourceMappingResult> mapRoots(Set<ResourceReference> mappingRoots) {
		List<ResourceMappingResult> validResults = new ArrayList<>();

		for (ResourceReference mappingRoot : mappingRoots) {
			// A root with no known checked-out branch is mapped with a null branch.
			String branch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, mappingRoot).orElse(null);
			MappingServiceUtils
					.getMappingResultOrReport(resourceMappingService, new VcsResourceReference(mappingRoot, branch),
							notificationService, getCause(), ENotificationSeverity.ERROR).ifPresent(validResults::add);
		}

		return validResults;
	}

	/**
	 * Runs the checks for each result in order: connection details, then server enabled, then the
	 * remote type lookup. The lookup needs the details, and a disabled server is never queried; a
	 * failure at any step reports and moves to the next result.
	 */
	private void validateResourceTypesOfMappingRoots(List<ResourceMappingResult> validMappingResults) {
		for (ResourceMappingResult mappingResult : validMappingResults) {
			URI serverUrl = mappingResult.getServerUrl();

			MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils
					.getConnectionDetailsOrReport(serverUrl, serverManager, proxyCredentialsService,
							trustedCertificatesStore, notificationService, getCause(), ENotificationSeverity.ERROR)
					.orElse(null);
			// Missing connection details were already reported by getConnectionDetailsOrReport, so
			// nothing more can be checked for this root.
			if (connectionDetails == null) continue;

			if (!serverManager.isServerEnabled(serverUrl)) {
				// The server is disabled, report it to the user.
				notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
						new ServerDisabledNotification(serverUrl));
				continue;
			}

			validateResourceTypeOfMappingRoot(mappingResult, serverUrl, connectionDetails);
		}
	}

	/**
	 * Asks the server for the type of the mapped code path in the mapped project and branch, and
	 * reports an error unless it is a folder. The three listed server exceptions become
	 * notifications so the caller's loop continues; any other exception leaves the task.
	 */
	private void validateResourceTypeOfMappingRoot(ResourceMappingResult mappingResult, URI serverUrl,
			MelnevoConnectionDetails connectionDetails) {
		ResourceReference localResource = mappingResult.getLocalResource().getResource();
		RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
		String projectId = remoteResource.getMelnevoProject();
		// An absent branch is passed on as null, both to the lookup and to the branch-not-found
		// notification.
		String branch = remoteResource.getBranch().orElse(null);
		CodePath codePath = remoteResource.getCodePath();

		try {
			EResourceType resourceType = connectorService.getResourceType(connectionDetails, projectId, branch, codePath);
			// Any type other than FOLDER, including a null result, is reported with both the local
			// and the remote reference so the wrong mapping can be identified.
			if (resourceType != EResourceType.FOLDER) {
				notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
						new UnexpectedResourceTypeNotification(localResource, remoteResource));
			}
		} catch (NetworkExceptionBase e) {
			// The notification carries the server state taken from the network exception.
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new ConnectionFailureNotification(serverUrl, e.getServerState()));
		} catch (ProjectNotFoundException e) {
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(serverUrl, projectId));
		} catch (BranchNotFoundException e) {
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					new MelnevoBranchNotFoundNotification(serverUrl, projectId, branch));
		}
	}
}
