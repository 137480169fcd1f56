/*
 * Holds the four required command-line values needed to flag one finding in Melnevo: which
 * finding, how to flag it, why, and the file that contains it. Picocli fills the fields through
 * the annotated setters during parsing, and the command reads them back through the getters
 * afterwards. Until parsing has run, every field is null.
 */
package com.melnevo.ide.cli.findings.commands;

import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.Objects;

import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

/**
 * Options for flagging findings as false positives or tolerating them.
 * <p>
 * Can be mixed in to commands via {@link picocli.CommandLine.Mixin} for easy reuse.
 */
public class FlagFindingsOptions {

	/**
	 * Injected by picocli, and passed on by setPath to turn the given path into a resource
	 * reference.
	 */
	@Spec
	private CommandSpec spec;

	private String findingId;

	private EFlagType flagType;

	private String rationale;

	private ResourceReference path;

	/** How a finding can be flagged in Melnevo. */
	public enum EFlagType {
		/**
		 * Picocli matches the --flag-type argument against these constant names.
		 */
		TOLERATION,
		FALSE_POSITIVE
	}

	@Option(names = "--finding-id", paramLabel = "FINDING_ID", required = true, description = "The Melnevo finding ID of the finding that should be flagged.")
	public void setFindingId(String findingId) {
		// requireNonNull rejects a null value with a NullPointerException, so once this setter has
		// run, the getter returns a non-null ID.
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
		// The path is converted when it is assigned, so getPath returns the resource reference
		// rather than the raw path.
		this.path = OptionUtils.asResourceReference(path, spec);
	}

	public ResourceReference getPath() {
		return path;
	}
}
