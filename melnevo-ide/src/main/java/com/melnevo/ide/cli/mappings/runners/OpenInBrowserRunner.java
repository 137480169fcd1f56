/*
 * Turns a list of resources and a single line number into a map from each resource to its line
 * range, then submits one OpenResourcesInBrowserTask to the registry's task executor. The executor
 * is looked up once in the constructor.
 */
package com.melnevo.ide.cli.mappings.runners;

import com.google.common.collect.ImmutableMap;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.mappings.tasks.OpenResourcesInBrowserTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Driver for the "Open in Browser" action.
 */
public class OpenInBrowserRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	private final ENotificationCause cause;

	public OpenInBrowserRunner(IServiceRegistry serviceRegistry, ENotificationCause cause) {
		this.serviceRegistry = Objects.requireNonNull(serviceRegistry);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		this.cause = Objects.requireNonNull(cause);
	}

	/**
	 * Opens the given paths in a Web browser. For paths that refer to a file, the given line (if not 0) will be
	 * highlighted.
	 */
	public void execute(List<ResourceReference> paths, int line, boolean openOnPreCommitBranch) {
		LOGGER.traceEntry(null, paths, line, openOnPreCommitBranch);

		IdeLineRange lineRange = toLineRange(line);
		// Guava's toImmutableMap throws IllegalArgumentException on duplicate keys, so passing the
		// same resource twice fails before any task runs.
		ImmutableMap<ResourceReference, IdeLineRange> resourcesWithLineRanges =
				paths.stream().collect(ImmutableMap.toImmutableMap(Function.identity(),
						resource -> selectLineRange(resource, lineRange)));

		taskExecutor.execute(
				new OpenResourcesInBrowserTask(serviceRegistry, cause, resourcesWithLineRanges, openOnPreCommitBranch));

		LOGGER.traceExit();
	}

	private static IdeLineRange toLineRange(int line) {
		return line != 0 ? IdeLineRange.specified(line) : IdeLineRange.unspecified();
	}

	private static IdeLineRange selectLineRange(ResourceReference remoteResource, IdeLineRange lineRange) {
		// Folders never get a line range, even when a non-zero line was given.
		return remoteResource.isFile() ? lineRange : IdeLineRange.unspecified();
	}

}
