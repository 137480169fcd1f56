package com.melnevo.ide.commons.mappings.services;

import com.melnevo.ide.commons.findings.PreCommitUtils;
import com.melnevo.ide.commons.mappings.MappingsNotifications;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.net.URI;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilities for using a {@link IResourceMappingService} and reporting its failures to the user.
 */
public final class MappingServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger(MappingServiceUtils.class);

	private MappingServiceUtils() {
		// Utility class.
	}

	/**
	 * Maps the given resource. If it cannot be mapped, the reason is reported with the given cause and severity and an
	 * empty result is returned.
	 */
	public static Optional<ResourceMappingResult> getMappingResultOrReport(IResourceMappingService mappingService,
			VcsResourceReference resource, INotificationService notificationService, ENotificationCause cause,
			ENotificationSeverity severity) {
		LOGGER.traceEntry(null, resource, cause, severity);
		try {
			return LOGGER.traceExit(Optional.of(mappingService.map(resource)));
		} catch (MappingExceptionBase e) {
			LOGGER.debug("Could not map {}.", resource, e);
			notificationService.reportNotification(cause, severity, MappingsNotifications.fromException(e));
			return LOGGER.traceExit(Optional.empty());
		}
	}

	/**
	 * Maps the given resource like
	 * {@link #getMappingResultOrReport(IResourceMappingService, VcsResourceReference, INotificationService, ENotificationCause, ENotificationSeverity)}.
	 * If {@code onPreCommitBranch} is set, the mapped remote resource is moved to the user's pre-commit branch of its
	 * branch; the user is the one whose credentials are known for the mapped server. If no credentials are known for
	 * that server, this is reported and an empty result is returned. A remote resource without a branch, or already on
	 * a pre-commit branch, is kept as it is.
	 */
	public static Optional<ResourceMappingResult> getMappingResultOrReport(IResourceMappingService mappingService,
			VcsResourceReference resource, boolean onPreCommitBranch, IMelnevoServerManager serverManager,
			INotificationService notificationService, ENotificationCause cause, ENotificationSeverity severity) {
		Optional<ResourceMappingResult> mappingResult = getMappingResultOrReport(mappingService, resource,
				notificationService, cause, severity);
		if (!onPreCommitBranch || mappingResult.isEmpty()) {
			return mappingResult;
		}

		ResourceMappingResult result = mappingResult.get();
		RemoteResourceReference remoteResource = result.getRemoteResource();
		URI serverUrl = remoteResource.getServerUrl();
		MelnevoServerCredentials credentials = serverManager.getCredentials(serverUrl).orElse(null);
		if (credentials == null) {
			notificationService.reportNotification(cause, severity, new ServerUrlNotFoundNotification(serverUrl));
			return Optional.empty();
		}

		String branch = remoteResource.getBranch().orElse(null);
		if (branch == null || PreCommitUtils.isPreCommitBranch(branch)) {
			LOGGER.debug("Keeping {} on branch {}, as no pre-commit branch can be derived.", remoteResource, branch);
			return mappingResult;
		}
		return Optional.of(new ResourceMappingResult(result.getLocalResource(),
				PreCommitUtils.onPrecommitBranch(remoteResource, credentials)));
	}
}
