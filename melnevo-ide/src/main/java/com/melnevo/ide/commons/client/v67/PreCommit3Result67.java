/*
 * Holds a pre-commit response read from JSON with Jackson, with a token, an error message and a
 * list of findings, each of which may be absent.
 */
package com.melnevo.ide.commons.client.v67;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;

public class PreCommit3Result67 {

	@JsonProperty("token")
	public final @Nullable String token;

	@JsonProperty("error")
	public final @Nullable String error;

	@JsonProperty("findings")
	public final @Nullable List<TrackedFinding> findings;

	/**
	 * Values are stored as given, so a property missing from the JSON leaves its field null, not
	 * an empty list or string.
	 */
	@JsonCreator
	public PreCommit3Result67(@JsonProperty("token") @Nullable String token,
							  @JsonProperty("error") @Nullable String error,
							  @JsonProperty("findings") @Nullable List<TrackedFinding> findings) {
		this.token = token;
		this.error = error;
		this.findings = findings;
	}

}
