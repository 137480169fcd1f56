// Stand-in for the maker's library class org.solmerio.engine.service.shared.data.BranchesInfo (not served by any
// registry): only what this project uses (read from server answers).
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The branches of a server project. As XML/JSON: {@code liveBranches}. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BranchesInfo {

	@JsonProperty("liveBranches")
	private final List<String> liveBranches;

	/** Creates the info; missing branches become an empty list. */
	@JsonCreator
	public BranchesInfo(@JsonProperty("liveBranches") @Nullable List<String> liveBranches) {
		this.liveBranches = Objects.requireNonNullElse(liveBranches, List.of());
	}

	/** Returns the names of the live branches. */
	public List<String> getLiveBranches() {
		return liveBranches;
	}
}
