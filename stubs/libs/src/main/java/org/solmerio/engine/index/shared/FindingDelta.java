// Stand-in for the maker's library class org.solmerio.engine.index.shared.FindingDelta (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The change of findings between a base commit and an analyzed change (e.g. a pre-commit upload). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FindingDelta {

	@JsonProperty("addedFindings")
	private final List<TrackedFinding> addedFindings;

	@JsonProperty("findingsInChangedCode")
	private final List<TrackedFinding> findingsInChangedCode;

	@JsonProperty("removedFindings")
	private final List<TrackedFinding> removedFindings;

	/** Creates a delta; missing lists become empty. */
	@JsonCreator
	public FindingDelta(@JsonProperty("addedFindings") @Nullable List<TrackedFinding> addedFindings,
			@JsonProperty("findingsInChangedCode") @Nullable List<TrackedFinding> findingsInChangedCode,
			@JsonProperty("removedFindings") @Nullable List<TrackedFinding> removedFindings) {
		this.addedFindings = Objects.requireNonNullElse(addedFindings, List.of());
		this.findingsInChangedCode = Objects.requireNonNullElse(findingsInChangedCode, List.of());
		this.removedFindings = Objects.requireNonNullElse(removedFindings, List.of());
	}

	/** Returns the findings the change introduced. */
	public List<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	/** Returns the already existing findings in code the change touched. */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns the findings the change removed. */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}
}
