/*
 * Turns problem data from server checks, mapping lookups and pre-commit results into notification
 * objects that carry the details to report. Each static method wraps its arguments in one concrete
 * INotification implementation. mappingProblem picks the implementation from the problem type, and
 * preCommitError expands one result into several notifications. The class holds no state, so the
 * methods can be called in any order.
 */
package com.melnevo.ide.commons.notification;

import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionErrorNotification;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.PreCommitErrorNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ResourceOutsideMappingRootNotification;
import com.melnevo.ide.commons.notification.impl.SapMelnevoSyncTimeoutNotification;
import com.melnevo.ide.commons.notification.impl.ServerUnknownNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;
import com.melnevo.ide.commons.notification.impl.legacy.MappingRootNotConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoServersConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoMelnevoProjectNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoMelnevoServerNotification;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

/** Notification factory for logging and handling problems. */
public final class Notifications {

	/**
	 * All three arguments must be non-null, because the notification constructor rejects null with
	 * a NullPointerException.
	 */
	public static INotification<?> apiNotSupported(URI serverUrl, String lowestSupportedServerVersion,
			String message) {
		return new ApiNotSupportedNotification(serverUrl, lowestSupportedServerVersion, message);
	}

	/**
	 * The server state is passed through without a null check, both here and in the constructor.
	 */
	public static INotification<?> connectionError(URI serverUrl, EMelnevoServerState serverState) {
		return new ConnectionErrorNotification(serverUrl, serverState);
	}

	/**
	 * Selects the notification class from the problem type. Four cases need a mapping root and
	 * throw NoSuchElementException when it is absent: invalid TOML, mapping root not configured,
	 * no server and no project. The unknown-server case accepts a missing root. Only the first two
	 * cases use the resource argument, and getContext(0) supplies the extra text for the
	 * unknown-server and TOML cases.
	 */
	public static INotification<?> mappingProblem(ResourceReference resource, MappingProblem mappingProblem) {
		switch (mappingProblem.getType()) {
		case NO_MAPPING_FOUND:
			return new NoMappingFoundNotification(resource);
		case RESOURCE_OUTSIDE_MAPPING_ROOT:
			return new ResourceOutsideMappingRootNotification(resource);
		case MELNEVO_SERVER_UNKNOWN:
			// orElse(null) lets a ServerUnknownNotification be built without a mapping root,
			// unlike the cases below.
			ResourceReference mappingRoot = mappingProblem.getMappingRoot().orElse(null);
			return new ServerUnknownNotification(mappingRoot, mappingProblem.getContext(0));
		case TOML_CONFIG_INVALID:
			// The mapping root serves as the reference to the TOML file and context 0 as its
			// message, and that constructor rejects a null for either.
			return new TomlConfigInvalidNotification(
					mappingProblem.getMappingRoot().orElseThrow(() -> new NoSuchElementException()),
					mappingProblem.getContext(0));
		case NO_SERVERS_CONFIGURED:
			return new NoServersConfiguredNotification();
		case MAPPING_ROOT_NOT_CONFIGURED:
			return new MappingRootNotConfiguredNotification(
					mappingProblem.getMappingRoot().orElseThrow(() -> new NoSuchElementException()));
		case NO_MELNEVO_SERVER:
			return new NoMelnevoServerNotification(
					mappingProblem.getMappingRoot().orElseThrow(() -> new NoSuchElementException()));
		case NO_MELNEVO_PROJECT:
			return new NoMelnevoProjectNotification(
					mappingProblem.getMappingRoot().orElseThrow(() -> new NoSuchElementException()));
		}
		// Reached only when the type matches none of the cases above. The switch has no default
		// branch, so this throw also gives every path through the method an outcome.
		throw new IllegalArgumentException("Unknown mapping problem: " + mappingProblem);
	}

	/**
	 * Global errors come first, then the errors of each path in the order the paths are returned.
	 * Each notification keeps only the type and message, so the path is dropped. An empty result
	 * gives an empty list, and duplicate details are not merged. For example, one global error
	 * plus two paths with two errors and one error gives four notifications.
	 */
	public static Collection<INotification<?>> preCommitError(PreCommitResult result) {
		Collection<INotification<?>> notifications = new ArrayList<>();
		for (PreCommitResult.PreCommitErrorDetail globalError : result.getGlobalErrors()) {
			notifications.add(new PreCommitErrorNotification(globalError.getType(), globalError.getMessage()));
		}
		for (String path : result.getAnalyzedPathsWithErrors()) {
			for (PreCommitResult.PreCommitErrorDetail error : result.getErrors(path)) {
				notifications.add(new PreCommitErrorNotification(error.getType(), error.getMessage()));
			}
		}
		return notifications;
	}

	public static INotification<?> projectNotFound(URI serverUrl, String projectId) {
		return new ProjectNotFoundNotification(serverUrl, projectId);
	}

	public static INotification<?> serverUrlNotFound(URI serverUrl) {
		return new ServerUrlNotFoundNotification(serverUrl);
	}

	public static INotification<?> melnevoBranchNotFound(URI serverUrl, String projectId, String branch) {
		return new MelnevoBranchNotFoundNotification(serverUrl, projectId, branch);
	}

	public static INotification<?> failedOpenUris(Collection<URI> failedUris) {
		return new FailedOpenUrisNotification(failedUris);
	}

	public static INotification<?> checkDescriptionNotFound(String checkId) {
		return new CheckDescriptionNotFoundNotification(checkId);
	}

    public static INotification<?> sapMelnevoSyncTimeout(String sapSystemId) {
        return new SapMelnevoSyncTimeoutNotification(sapSystemId);
    }

}
