/*
 * Carries a blacklisting decision as JSON, pairing one Info record (the finding, time, user,
 * rationale and whether it is a false positive or a toleration) with the list of finding IDs it
 * applies to.
 */
package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Blacklisting information (toleration or false positive) for the findings with the given IDs.
 */
public record FindingBlacklistInfo57Dto(@JsonProperty("blacklistInfo") Info blacklistInfo,
										@JsonProperty("findingIds") List<String> findingIds) {
	/**
	 * The same ID is written into the Info and used as the only element of the ID list, so the two
	 * always agree; the returned list is immutable.
	 */
	public static FindingBlacklistInfo57Dto forSingleFinding(
			String findingId, long timestamp, String user, String rationale,
			EFindingBlacklistType type) {
		return new FindingBlacklistInfo57Dto(
				new Info(findingId, timestamp, user, rationale, type),
				List.of(findingId));
	}

	public record Info(@JsonProperty("findingId") String findingId, @JsonProperty("timestamp") long timestamp,
					   @JsonProperty("user") String user, @JsonProperty("rationale") String rationale,
					   @JsonProperty("type") EFindingBlacklistType type) {
	}

	public enum EFindingBlacklistType {
		FALSE_POSITIVE, TOLERATION
	}
}
