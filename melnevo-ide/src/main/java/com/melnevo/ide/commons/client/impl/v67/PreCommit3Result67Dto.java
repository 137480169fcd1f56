package com.melnevo.ide.commons.client.impl.v67;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Result of a pre-commit3 analysis request.
 */
class PreCommit3Result67Dto {

    /**
     * Token, error and findings may each be absent in a response and are then null.
     */
    @JsonProperty("token")
    public final @Nullable String token;
    @JsonProperty("error")
    public final @Nullable String error;
    @JsonProperty("findings")
    public final @Nullable List<TrackedFinding> findings;

    /**
     * Creates a {@link PreCommit3Result67Dto}.
     * 
     * @param token
     *            The token answer from the initial pre-commit request.
     * @param error
     *            The optional error message.
     * @param findings
     *            The analysis findings.
     */
    @JsonCreator
    public PreCommit3Result67Dto(@JsonProperty("token") @Nullable String token,
	    @JsonProperty("error") @Nullable String error,
	    @JsonProperty("findings") @Nullable List<TrackedFinding> findings) {
	// Nothing is validated, so callers must check error and findings for null before use.
	this.token = token;
	this.error = error;
	this.findings = findings;
    }

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
