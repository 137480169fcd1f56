package com.melnevo.ide.cli.mappings.runners;

import com.google.common.collect.ImmutableMap;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.mappings.tasks.OpenResourcesInBrowserTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;

import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpenInBrowserRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Execute the Open In Browser feature for the given arguments. If the
	 * {@code line} is 0, the resource is opened without a specified
	 * location, otherwise the line will be highlighted in the remote interface.
	 */
	public void execute(IServiceRegistry serviceRegistry, List<ResourceReference> paths, int line,
						   boolean openOnPreCommitBranch) {
		LOGGER.traceEntry(null, paths, line, openOnPreCommitBranch);

		// 0 means "no line". Any other value, including a negative one, becomes a specified line.
		IdeLineRange lineRange = toLineRange(line);
		// Guava's toImmutableMap throws IllegalArgumentException if paths contains the same
		// reference twice, so callers must pass distinct references.
		ImmutableMap<ResourceReference, IdeLineRange> resourcesWithLineRanges = paths.stream()
				.collect(ImmutableMap.toImmutableMap(Function.identity(), resource -> selectLineRange(resource, lineRange)));

		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		taskExecutor.execute(new OpenResourcesInBrowserTask(serviceRegistry, resourcesWithLineRanges, openOnPreCommitBranch));

		LOGGER.traceExit();
	}

	private static IdeLineRange toLineRange(int line) {
		return line != 0 ? IdeLineRange.specified(line) : IdeLineRange.unspecified();
	}

	/**
	 * If the given remote resource refers to a file, the given lineRange is returned, otherwise, an "unspecified" line range is returned.
	 */
	private static IdeLineRange selectLineRange(ResourceReference remoteResource, IdeLineRange lineRange) {
		// Non-file resources never get a line highlight, even when the caller passed a line.
		return remoteResource.isFile() ? lineRange : IdeLineRange.unspecified();
	}

}
