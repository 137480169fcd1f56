/*
 * Builds the JSON body for flagging a single finding as false positive or tolerated. Jackson
 * writes a nested "blacklistInfo" object holding the id, timestamp, user, rationale and type, next
 * to a "findingIds" list holding that same finding's id.
 */
package com.melnevo.ide.commons.client.impl.v60;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;

import java.util.Collections;
import java.util.List;

/**
 * Request body for flagging a finding as false positive or tolerated.
 */
public class FindingBlacklistInfo60Dto {

	private static final String BLACKLIST_INFO_PROPERTY_NAME = "blacklistInfo";
	private static final String FINDING_ID_LIST_PROPERTY_NAME = "findingIds";

	/**
	 * The constant names are what Jackson writes for the "type" property.
	 */
	public enum EFindingBlacklistType {
		FALSE_POSITIVE, TOLERATION
	}

	@JsonProperty(BLACKLIST_INFO_PROPERTY_NAME)
	private final Info blacklistInfo;
	@JsonProperty(FINDING_ID_LIST_PROPERTY_NAME)
	private final List<String> findingIds;

	/**
	 * The finding's getId is called twice, once for the info object and once for the id list, so
	 * both always hold the same id.
	 */
	public FindingBlacklistInfo60Dto(IIdeIdentifiableFinding finding, long timestamp, String user, String rationale,
			EFindingBlacklistType type) {
		blacklistInfo = new Info(finding, timestamp, user, rationale, type);
		// The list has exactly one element and cannot be modified.
		findingIds = Collections.singletonList(finding.getId());
	}

	private static class Info {

		private static final String FINDING_ID_PROPERTY = "findingId";
		private static final String TIMESTAMP_PROPERTY = "timestamp";
		private static final String USER_PROPERTY = "user";
		private static final String RATIONALE_PROPERTY = "rationale";
		private static final String TYPE_PROPERTY = "type";

		@JsonProperty(FINDING_ID_PROPERTY)
		public final String findingId;
		@JsonProperty(TIMESTAMP_PROPERTY)
		public final long timestamp;
		@JsonProperty(USER_PROPERTY)
		public final String user;
		@JsonProperty(RATIONALE_PROPERTY)
		public final String rationale;
		/**
		 * Unlike its sibling fields this one is private; the JsonProperty annotation still makes
		 * Jackson write it.
		 */
		@JsonProperty(TYPE_PROPERTY)
		private final EFindingBlacklistType type;

		private Info(IIdeIdentifiableFinding finding, long timestamp, String user, String rationale,
				EFindingBlacklistType type) {
			findingId = finding.getId();
			this.timestamp = timestamp;
			this.user = user;
			this.rationale = rationale;
			this.type = type;
		}
	}
}
