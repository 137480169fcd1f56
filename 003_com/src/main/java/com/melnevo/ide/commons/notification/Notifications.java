/*
 * Builds the notification objects that the IDE shows to users, so callers depend on this class
 * rather than on each concrete notification type. Most methods wrap their arguments in one new
 * notification. mappingProblem picks the notification class from the problem's type, and
 * preCommitError turns one pre-commit result into one notification per error detail. Each returned
 * object can then be merged with similar ones through isSubsumedBy and handed to a visitor through
 * accept.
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

/**
 * Helper to create {@link INotification} instances.
 */
public final class Notifications {

	/** Creates the given notification. */
	public static INotification<?> apiNotSupported(URI serverUrl, String lowestSupportedServerVersion,
			String message) {
		return new ApiNotSupportedNotification(serverUrl, lowestSupportedServerVersion, message);
	}

	/** Creates the given notification. */
	public static INotification<?> connectionError(URI serverUrl, EMelnevoServerState serverState) {
		return new ConnectionErrorNotification(serverUrl, serverState);
	}

	/** Creates a notification for the given mapping problem. */
	public static INotification<?> mappingProblem(ResourceReference resource, MappingProblem mappingProblem) {
		// Each problem type maps to exactly one notification class, and the cases differ in
		// whether the mapping root and the context value are needed.
		switch (mappingProblem.getType()) {
			case RESOURCE_OUTSIDE_MAPPING_ROOT:
				return new ResourceOutsideMappingRootNotification(resource);
			case NO_SERVERS_CONFIGURED:
				return new NoServersConfiguredNotification();
			case MAPPING_ROOT_NOT_CONFIGURED:
				// For this type and the next two, a mapping root must be present; if the Optional
				// is empty, a NoSuchElementException is thrown and no notification is built.
				return new MappingRootNotConfiguredNotification(mappingProblem.getMappingRoot()
						.orElseThrow(NoSuchElementException::new));
			case NO_MELNEVO_SERVER:
				return new NoMelnevoServerNotification(mappingProblem.getMappingRoot()
						.orElseThrow(NoSuchElementException::new));
			case NO_MELNEVO_PROJECT:
				return new NoMelnevoProjectNotification(mappingProblem.getMappingRoot()
						.orElseThrow(NoSuchElementException::new));
			case MELNEVO_SERVER_UNKNOWN:
				// Unlike the other root-based cases, a missing mapping root is passed on as null
				// here, and the first context entry (index 0) is passed along with it.
				return new ServerUnknownNotification(mappingProblem.getMappingRoot().orElse(null),
						mappingProblem.getContext(0));
			case NO_MAPPING_FOUND:
				return new NoMappingFoundNotification(resource);
			case TOML_CONFIG_INVALID:
				// Needs both a mapping root, which must be present, and the first context entry.
				return new TomlConfigInvalidNotification(mappingProblem.getMappingRoot()
						.orElseThrow(NoSuchElementException::new), mappingProblem.getContext(0));
			// Any type not listed above, such as a constant added to the enum later, ends here
			// with an IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Unknown mapping problem: " + mappingProblem);
		}
	}

	/** Makes a notification for the given result, using its error messages. */
	public static Collection<INotification<?>> preCommitError(PreCommitResult result) {
		// The ArrayList keeps insertion order, so global errors come first, followed by per-path
		// errors in the order that getAnalyzedPathsWithErrors returns the paths; an error-free
		// result yields an empty collection.
		Collection<INotification<?>> notifications = new ArrayList<>();

		for (PreCommitResult.PreCommitErrorDetail error : result.getGlobalErrors()) {
			notifications.add(new PreCommitErrorNotification(error.getType(), error.getMessage()));
		}

		// The path itself is not stored, only the type and message, so matching errors on
		// different files produce notifications with identical content. For example,
		// FILE_SIZE_LIMIT errors on two files give two notifications, and either one is subsumed
		// by the other because that type is in SHOW_ONLY_ONE_PER_TYPE.
		for (String path : result.getAnalyzedPathsWithErrors()) {
			for (PreCommitResult.PreCommitErrorDetail error : result.getErrors(path)) {
				notifications.add(new PreCommitErrorNotification(error.getType(), error.getMessage()));
			}
		}

		return notifications;
	}

	/** Creates the given notification. */
	public static INotification<?> projectNotFound(URI serverUrl, String projectId) {
		return new ProjectNotFoundNotification(serverUrl, projectId);
	}

	/** Creates the given notification. */
	public static INotification<?> serverUrlNotFound(URI serverUrl) {
		return new ServerUrlNotFoundNotification(serverUrl);
	}

	/** Creates the given notification. */
	public static INotification<?> melnevoBranchNotFound(URI serverUrl, String projectId, String branch) {
		return new MelnevoBranchNotFoundNotification(serverUrl, projectId, branch);
	}

	/** Creates the given notification. */
	public static INotification<?> failedOpenUris(Collection<URI> failedUris) {
		// The constructor keeps the given collection itself, so later changes to it by the caller
		// show up in the notification.
		return new FailedOpenUrisNotification(failedUris);
	}

	/** Creates the given notification. */
	public static INotification<?> checkDescriptionNotFound(String checkId) {
		return new CheckDescriptionNotFoundNotification(checkId);
	}

	/** Creates the given notification. */
	public static INotification<?> sapMelnevoSyncTimeout(String sapSystemId) {
		return new SapMelnevoSyncTimeoutNotification(sapSystemId);
	}

}
