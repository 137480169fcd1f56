/*
 * Checks that a local folder and the mapping roots found for it map to folders on the server. Each
 * problem is reported as an ERROR notification instead of being thrown. run asks the mapping
 * service for potential mapping roots, and adds the folder itself when it lies under none of them.
 * Each candidate is mapped to its remote resource through its checked-out branch. For every
 * mapping that succeeded, the task then loads connection details, checks that the server is
 * enabled and asks the server for the remote resource type. A failure at any step skips only that
 * candidate, so one bad root does not stop the others from being checked.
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

public class VerifyIdeConfigurationTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(VerifyIdeConfigurationTask.class);

	private final ResourceReference folderReference;
	private final INotificationService notificationService;
	private final ICheckoutFactory checkoutFactory;
	private final IResourceMappingService resourceMappingService;
	private final IMelnevoConnectorService connectorService;
	private final IMelnevoServerManager serverManager;
	private final ITrustedCertificatesService trustedCertificatesStore;
	private final IProxyCredentialsService proxyCredentialsService;

	public VerifyIdeConfigurationTask(IServiceRegistry serviceRegistry, ResourceReference folderReference) {
		super(null, "Verifying IDE Configuration", ETaskVisibility.OBVIOUS);
		// A reference that is not a folder fails here with IllegalArgumentException, before any
		// service is looked up.
		Preconditions.checkArgument(folderReference.isFolder());
		this.folderReference = Objects.requireNonNull(folderReference);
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
		// The roots are derived from the folder. The check below decides whether the folder itself
		// must also be validated.
		Set<ResourceReference> mappingRoots = this.resourceMappingService.findPotentialMappingRoots(folderReference);
		if (mappingRoots.stream().noneMatch(folderReference::isAtOrBelow)) {
			// the folder is not at or below any potential mapping root, so the folder itself is checked as well
			validateResourceTypesOfMappingRoots(
					mapRoots(Set.of(folderReference)));
		}
		// The roots are always validated, whether or not the folder was checked above. If no roots
		// were found, noneMatch is true on the empty set, so only the folder itself is checked.
		validateResourceTypesOfMappingRoots(
				mapRoots(mappingRoots));
		LOGGER.traceExit();
	}

	/**
	 * Returns only the roots whose mapping produced a result. Roots that fail are handed to the
	 * helper with the notification service and left out, so the list can be shorter than the set,
	 * or empty.
	 */
	private List<ResourceMappingResult> mapRoots(Set<ResourceReference> mappingRoots) {
		List<ResourceMappingResult> validResults = new ArrayList<>();

		for (ResourceReference mappingRoot : mappingRoots) {
			// A root with no checked-out branch gets a null branch in its VCS reference.
			String branch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, mappingRoot).orElse(null);

			MappingServiceUtils.getMappingResultOrReport(resourceMappingService,
					new VcsResourceReference(mappingRoot, branch), notificationService, ENotificationCause.DIRECT,
					ENotificationSeverity.ERROR).ifPresent(validResults::add);
		}
		return validResults;
	}

	/**
	 * Any missing connection details or disabled server skips that root with continue. The roots
	 * after it in the list are still validated.
	 */
	private void validateResourceTypesOfMappingRoots(List<ResourceMappingResult> validMappingResults) {
		for (ResourceMappingResult mappingResult : validMappingResults) {
			// This one server URL selects both the connection details and the enabled check below.
			URI serverUrl = mappingResult.getServerUrl();

			MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils
					.getConnectionDetailsOrReport(serverUrl, serverManager, proxyCredentialsService,
							trustedCertificatesStore, notificationService, ENotificationCause.DIRECT,
							ENotificationSeverity.ERROR).orElse(null);
			// The helper was given the notification service, so no further notification is raised
			// here before skipping.
			if (connectionDetails == null) {
				continue;
			}

			// Connection details alone are not enough. A disabled server gets its own notification
			// and is never queried for the resource type.
			if (!serverManager.isServerEnabled(serverUrl)) {
				notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
						new ServerDisabledNotification(serverUrl));
				continue;
			}

			validateResourceTypeOfMappingRoot(mappingResult, serverUrl, connectionDetails);
		}
	}

	private void validateResourceTypeOfMappingRoot(ResourceMappingResult mappingResult, URI serverUrl,
			MelnevoConnectionDetails connectionDetails) {
		// The local resource is needed only for the notification when the remote type is wrong.
		ResourceReference localResource = mappingResult.getLocalResource().getResource();

		RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
		String projectId = remoteResource.getMelnevoProject();
		// A remote reference without a branch passes null as the branch to the server query.
		String branch = remoteResource.getBranch().orElse(null);
		CodePath codePath = remoteResource.getCodePath();

		try {
			EResourceType resourceType = connectorService.getResourceType(connectionDetails, projectId, branch,
					codePath);

			// Any value other than FOLDER counts as a mismatch, including a null type, because a
			// mapping root must be a folder on the server.
			if (resourceType != EResourceType.FOLDER) {
				notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
						new UnexpectedResourceTypeNotification(localResource, remoteResource));
			}
		} catch (NetworkExceptionBase e) {
			// Each of the three caught failures becomes its own notification and returns normally,
			// so the caller's loop goes on with the next root. Other exceptions are not caught
			// here.
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ConnectionFailureNotification(serverUrl, e.getServerState()));
		} catch (ProjectNotFoundException e) {
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ProjectNotFoundNotification(serverUrl, projectId));
		} catch (BranchNotFoundException e) {
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new MelnevoBranchNotFoundNotification(serverUrl, projectId, branch));
		}
	}
}
