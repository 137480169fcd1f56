/*
 * Holds the four required options of the flag-finding subcommand, which picocli fills by calling
 * the annotated setters during parsing. Each setter stores its value; the string and enum setters
 * reject null via requireNonNull, and the path is turned into a ResourceReference using the
 * injected spec. Because every option is required, picocli reports a missing one before the
 * subcommand runs, so the getters return set values when FlagFindingSubcommand reads them.
 */
package com.melnevo.ide.cli.findings.commands;

import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.Objects;

import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

/** Command line options for {@link FlagFindingSubcommand}. */
public class FlagFindingSubcommandOptions {

	/**
	 * Subcommand specification injected by PicoCli.
	 * <p>
	 * This is required to report errors related to CLI argument parsing.
	 * </p>
	 */
	@Spec
	private CommandSpec spec;

	/**
	 * Whether to mark the finding as tolerated or as false positive.
	 */
	public enum EFlagType {
		/**
		 * The root command allows case-insensitive enum values, so lower-case input such as
		 * toleration is also accepted.
		 */
		TOLERATION, FALSE_POSITIVE
	}

	private String findingId;

	private EFlagType flagType;

	private String rationale;

	private ResourceReference path;

	@Option(names = { "--finding-id" }, paramLabel = "FINDING_ID", required = true, description = "The Melnevo finding ID of the finding that should be flagged.")
	public FlagFindingSubcommandOptions findingId(String findingId) {
		this.findingId = Objects.requireNonNull(findingId);
		return this;
	}

	public String findingId() {
		return findingId;
	}

	@Option(names = { "--flag-type" }, paramLabel = "FLAG_TYPE", required = true, description = "Whether the finding should be marked as tolerated or as false positive.")
	public FlagFindingSubcommandOptions flagType(EFlagType flagType) {
		this.flagType = Objects.requireNonNull(flagType);
		return this;
	}

	public EFlagType flagType() {
		return flagType;
	}

	@Option(names = { "--rationale" }, paramLabel = "RATIONALE", required = true, description = "The rationale why this finding was tolerated or marked as false positive.")
	public FlagFindingSubcommandOptions rationale(String rationale) {
		this.rationale = Objects.requireNonNull(rationale);
		return this;
	}

	public String rationale() {
		return rationale;
	}

	@Option(names = { "--path" }, paramLabel = "FILE", required = true, description = "The file containing the finding.")
	public FlagFindingSubcommandOptions path(Path path) {
		// The spec is passed so the conversion can report problems against this subcommand's
		// command line.
		this.path = OptionUtils.asResourceReference(path, spec);
		return this;
	}

	public ResourceReference path() {
		return path;
	}
}
