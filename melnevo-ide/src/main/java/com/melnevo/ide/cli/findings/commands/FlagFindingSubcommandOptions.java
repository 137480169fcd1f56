/*
 * Holds the four required options of flag-finding, where each setter stores a non-null value and
 * the path is converted to a ResourceReference as it is set.
 */
package com.melnevo.ide.cli.findings.commands;

import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.Objects;

import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

public class FlagFindingSubcommandOptions {

	/**
	 * picocli converts --flag-type values to these constants by name, for example FALSE_POSITIVE.
	 */
	public enum EFlagType {
		TOLERATION, FALSE_POSITIVE
	}

	@Spec
	private CommandSpec spec;

	/**
	 * These fields stay null until picocli calls the setters, and required = true makes picocli
	 * reject a command line that lacks any of them.
	 */
	private String findingId;
	private EFlagType flagType;
	private String rationale;
	private ResourceReference path;

	@Option(names = "--finding-id", paramLabel = "FINDING_ID", required = true, description = "The Melnevo finding ID of the finding that should be flagged.")
	public void setFindingId(String findingId) {
		this.findingId = Objects.requireNonNull(findingId);
	}

	public String getFindingId() {
		return findingId;
	}

	@Option(names = "--flag-type", paramLabel = "FLAG_TYPE", required = true, description = "Whether the finding should be marked as tolerated or as false positive.")
	public void setFlagType(EFlagType flagType) {
		this.flagType = Objects.requireNonNull(flagType);
	}

	public EFlagType getFlagType() {
		return flagType;
	}

	@Option(names = "--rationale", paramLabel = "RATIONALE", required = true, description = "The rationale why this finding was tolerated or marked as false positive.")
	public void setRationale(String rationale) {
		this.rationale = Objects.requireNonNull(rationale);
	}

	public String getRationale() {
		return rationale;
	}

	@Option(names = "--path", paramLabel = "FILE", required = true, description = "The file containing the finding.")
	public void setPath(Path path) {
		// The conversion happens at parse time and uses the injected command spec.
		this.path = OptionUtils.asResourceReference(path, spec);
	}

	public ResourceReference getPath() {
		return path;
	}
}
