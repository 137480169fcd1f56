/*
 * Holds the parsed options of the fetch-impacted-tests command, filled by picocli through the
 * annotated setters and read by the subcommand through the getters. The path is converted to a
 * ResourceReference as soon as it is set. When no path is given, the first getPath call
 * substitutes the current working directory and caches it.
 */
package com.melnevo.ide.cli.ti.commands;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.ti.EImpactedTestsStrategy;

import java.nio.file.Path;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;

/** Parses the CLI options of the {@code fetch-impacted-tests} subcommand. */
public class FetchImpactedTestsSubcommandOptions {

	/**
	 * Picocli injects the spec, and both path conversions need it, so setPath and getPath rely on
	 * it being present.
	 */
	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	private @Nullable ResourceReference path;
	private boolean onPreCommitBranch = false;
	private EImpactedTestsStrategy strategy = EImpactedTestsStrategy.AUTO;
	private ImmutableList<String> onlyPartitions = ImmutableList.of();
	/**
	 * -1 matches the option's defaultValue and is handed to the runner unchanged.
	 */
	private int maxCount = -1;

	@CommandLine.Parameters(index = "0", arity = "0..1", paramLabel = "PATH", description = "File or directory within a "
			+ "Melnevo-mapped checkout. The default is the current working directory.")
	public void setPath(@Nullable Path path) {
		// A null path clears any earlier value, so getPath falls back to the working directory.
		if (path == null) {
			this.path = null;
		} else {
			this.path = OptionUtils.asResourceReference(path, spec);
		}
	}

	/**
	 * The working directory is resolved lazily on the first call and stored, so later calls return
	 * the same reference; resolution can throw a ParameterException.
	 */
	public ResourceReference getPath() throws CommandLine.ParameterException {
		if (path == null) {
			path = OptionUtils.getCurrentWorkingDirectory(spec);
		}
		return path;
	}

	@CommandLine.Option(names = "--on-pre-commit-branch", description = "Look at the last commit on the corresponding " +
			"pre-commit branch (based on the current branch and username) instead of the current branch.")
	public void setOnPreCommitBranch(boolean onPreCommitBranch) {
		this.onPreCommitBranch = onPreCommitBranch;
	}

	public boolean isOnPreCommitBranch() {
		return onPreCommitBranch;
	}

	@CommandLine.Option(names = "--strategy", defaultValue = "AUTO", description = "The strategy Melnevo should use to " +
			"determine the impacted tests: AUTO (default; uses COVERAGE if test-wise coverage is available, " +
			"SIMILARITY otherwise), COVERAGE (test-wise coverage uploaded to Melnevo), or SIMILARITY " +
			"(source-code similarity; no coverage required).")
	public void setStrategy(EImpactedTestsStrategy strategy) {
		this.strategy = strategy;
	}

	public EImpactedTestsStrategy getStrategy() {
		return strategy;
	}

	/**
	 * split = "," lets a single value name several partitions, e.g. 'a,b' gives [a, b].
	 */
	@CommandLine.Option(names = "--only-partition", split = ",", description = "Only consider testwise coverage from the " +
			"given partitions (if available).", paramLabel = "PARTITION")
	public void setOnlyPartitions(List<String> onlyPartitions) {
		// The copy is an immutable list that keeps duplicates; the subcommand removes them later
		// when it builds a set.
		this.onlyPartitions = ImmutableList.copyOf(onlyPartitions);
	}

	public ImmutableList<String> getOnlyPartitions() {
		return onlyPartitions;
	}

	@CommandLine.Option(names = {"-n", "--max-count"}, defaultValue = "-1", paramLabel = "N",
			description = "Limit the number of impacted tests to display.")
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getMaxCount() {
		return maxCount;
	}
}
