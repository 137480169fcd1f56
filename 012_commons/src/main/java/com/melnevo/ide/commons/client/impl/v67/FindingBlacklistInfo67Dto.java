package com.melnevo.ide.commons.client.impl.v67;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Collections;
import java.util.List;

/**
 * Domain object representing a request to Melnevo to blacklist (tolerate or flag as false positive) a finding for
 * selected resources.
 */
class FindingBlacklistInfo67Dto {

	private static final String BLACKLIST_INFO_PROPERTY_NAME = "blacklistInfo";
	private static final String FINDING_ID_LIST_PROPERTY_NAME = "findingIds";

	/**
	 * The fields are read only by Jackson when the request is serialized.
	 */
	@SuppressWarnings("unused")
	private @JsonProperty(BLACKLIST_INFO_PROPERTY_NAME) final Info blacklistInfo;
	@SuppressWarnings("unused")
	private @JsonProperty(FINDING_ID_LIST_PROPERTY_NAME) final List<String> findingIds;

	/**
	 * Creates a new blacklisting info.
	 *
	 * @param finding
	 * 		finding to be blacklisted
	 * @param timestamp
	 * 		timestamp for the point in time of blacklisting
	 * @param user
	 * 		name of the user who caused the blacklist operation
	 * @param rationale
	 * 		text describing why the blacklist operation was performed
	 * @param type
	 * 		type of blacklist operation - whether the finding was marked as tolerated or as false positive
	 */
	public FindingBlacklistInfo67Dto(IIdeIdentifiableFinding finding, long timestamp, String user,
									 String rationale, EFindingBlacklistType type) {
		// The finding ID is sent twice: inside blacklistInfo and as the single entry of
		// findingIds.
		this.blacklistInfo = new Info(finding, timestamp, user, rationale, type);
		// Each request always covers exactly one finding. The list is immutable.
		this.findingIds = Collections.singletonList(finding.getId());
	}

	/** Represents the meta-data specifying the blacklisting. */
	private static class Info {

		/**
		 * These names are the JSON keys of the nested blacklistInfo object. Renaming them changes
		 * the request format.
		 */
		private static final String FINDING_ID_PROPERTY = "findingId";
		private static final String TIMESTAMP_PROPERTY = "timestamp";
		private static final String USER_PROPERTY = "user";
		private static final String RATIONALE_PROPERTY = "rationale";
		private static final String TYPE_PROPERTY = "type";

		public final @JsonProperty(FINDING_ID_PROPERTY) String findingId;
		public final @JsonProperty(TIMESTAMP_PROPERTY) long timestamp;
		public final @JsonProperty(USER_PROPERTY) String user;
		public final @JsonProperty(RATIONALE_PROPERTY) String rationale;
		/**
		 * Although private, the annotation makes Jackson serialize it, by default as the constant
		 * name, e.g. "TOLERATION".
		 */
		private final @JsonProperty(TYPE_PROPERTY) EFindingBlacklistType type;

		private Info(IIdeIdentifiableFinding finding, long timestamp, String user, String rationale,
				EFindingBlacklistType type) {
			this.findingId = finding.getId();
			this.timestamp = timestamp;
			this.user = user;
			this.rationale = rationale;
			this.type = type;
		}

		@Override
		public String toString() {
			return ToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}

	/** Supported types of finding blacklisting operations. */
	public enum EFindingBlacklistType {
		/** Finding will not be reported in future analyses. */
		FALSE_POSITIVE,
		/** Finding will still be reported, but as "tolerated". */
		TOLERATION;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
