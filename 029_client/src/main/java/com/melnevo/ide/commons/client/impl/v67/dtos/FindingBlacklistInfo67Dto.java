package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.client.impl.DtoBase;

import java.util.Collections;
import java.util.List;

/**
 * Blacklist information for a single finding.
 */
public class FindingBlacklistInfo67Dto extends DtoBase {

	/** The effective blacklist display info. */
	@JsonProperty("blacklistInfo")
	private final Info blacklistInfo;

	/** The IDs of the affected findings. */
	@JsonProperty("findingIds")
	private final List<String> findingIds;

	/** Creates entry */
	public FindingBlacklistInfo67Dto(String findingId, long timestamp, String user, String rationale,
			EFindingBlacklistType type) {
		// The entry and the ID list carry the same finding ID, so the serialized blacklist always
		// covers exactly one finding.
		this.blacklistInfo = new Info(findingId, timestamp, user, rationale, type);
		// Immutable one-element list; adding to it throws UnsupportedOperationException.
		this.findingIds = Collections.singletonList(findingId);
	}

	/** Wrapper that holds info about a blacklist entry. */
	private record Info (
			@JsonProperty("findingId") String findingId,
			@JsonProperty("timestamp") long timestamp,
			@JsonProperty("user") String user,
			@JsonProperty("rationale") String rationale,
			@JsonProperty("type") EFindingBlacklistType type) {

	}

	/** Different types of findings blacklisting. */
	public enum EFindingBlacklistType {
		/**
		 * Serialized by constant name, so renaming a constant changes the JSON sent.
		 */
		FALSE_POSITIVE, TOLERATION
	}

}
