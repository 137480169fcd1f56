// Stand-in for the maker's library class org.solmerio.engine.service.shared.data.FindingBlacklistInfo (not served by
// any registry): only the members this project calls.
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A flag a user put on a finding. As JSON/XML: {@code findingId, timestamp, user, rationale, type}; the type is
 * null for servers that know no flag types.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FindingBlacklistInfo {

	@JsonProperty("findingId")
	private final String findingId;

	@JsonProperty("timestamp")
	private final long timestamp;

	@JsonProperty("user")
	private final String user;

	@JsonProperty("rationale")
	private final String rationale;

	@JsonProperty("type")
	private final @Nullable EFindingBlacklistType type;

	/** Creates the flag info. */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty("findingId") String findingId, @JsonProperty("timestamp") long timestamp,
			@JsonProperty("user") String user, @JsonProperty("rationale") String rationale,
			@JsonProperty("type") @Nullable EFindingBlacklistType type) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
		this.type = type;
	}

	/** Returns a copy with the given type (null for none). */
	public FindingBlacklistInfo cloneWithNewType(@Nullable EFindingBlacklistType newType) {
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, newType);
	}

	/** Returns the id of the flagged finding. */
	public String getFindingId() {
		return findingId;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("findingId", findingId).add("timestamp", timestamp)
				.add("user", user).add("rationale", rationale).add("type", type).toString();
	}
}
