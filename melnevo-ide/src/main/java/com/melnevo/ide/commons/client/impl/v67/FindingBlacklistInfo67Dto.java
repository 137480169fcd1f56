package com.melnevo.ide.commons.client.impl.v67;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Collections;
import java.util.List;

/**
 * Information about blacklisting of a specific finding in Melnevo space as DTO as expected by the Melnevo REST API
 * in version 6.7.0
 */
class FindingBlacklistInfo67Dto {

	/**
	 * Property name of the field containing a {@link FindingBlacklistInfo67Dto.Info}
	 */
	private static final String BLACKLIST_INFO_PROPERTY_NAME = "blacklistInfo";

	/**
	 * Property name of the field containing a {@link List} of {@link String}s containing all findings, that should be
	 * added or removed from the blacklist.
	 */
	private static final String FINDING_ID_LIST_PROPERTY_NAME = "findingIds";

	/**
	 * Type of a finding blacklisting as expected by Melnevo
	 */
	public enum EFindingBlacklistType {
		/**
		 * Type to mark findings as false positive
		 */
		FALSE_POSITIVE,

		/**
		 * Type to tolerate findings.
		 */
		TOLERATION
	}

	/**
	 * Serialized as the nested "blacklistInfo" object. The property names come from the constants
	 * below, and the private type field is still written because it is annotated with
	 * JsonProperty.
	 */
	private static class Info {

		/**
		 * Property name of the finding id in a {@link Info}
		 */
		private static final String FINDING_ID_PROPERTY = "findingId";

		/**
		 * Property name of the timestamp in a {@link Info}
		 */
		private static final String TIMESTAMP_PROPERTY = "timestamp";

		/**
		 * Property name of the user in a {@link Info}
		 */
		private static final String USER_PROPERTY = "user";

		/**
		 * Property name of the rationale in a {@link Info}
		 */
		private static final String RATIONALE_PROPERTY = "rationale";

		/**
		 * Property name of the type in a {@link Info}
		 */
		private static final String TYPE_PROPERTY = "type";

		/**
		 * The finding id
		 */
		@JsonProperty(FINDING_ID_PROPERTY)
		public final String findingId;

		/**
		 * The timestamp of the blacklisting
		 */
		@JsonProperty(TIMESTAMP_PROPERTY)
		public final long timestamp;

		/**
		 * The user name to attach to the blacklisting
		 */
		@JsonProperty(USER_PROPERTY)
		public final String user;

		/**
		 * The rationale behind this blacklisting
		 */
		@JsonProperty(RATIONALE_PROPERTY)
		public final String rationale;

		/**
		 * The blacklisting type.
		 */
		@JsonProperty(TYPE_PROPERTY)
		private final EFindingBlacklistType type;

		/**
		 * The id is read from the finding here, and again in the outer constructor, so both copies
		 * agree.
		 */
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

	/**
	 * Blacklist information to add
	 */
	@JsonProperty(BLACKLIST_INFO_PROPERTY_NAME)
	private final Info blacklistInfo;

	/**
	 * Finding id to add or remove
	 */
	@JsonProperty(FINDING_ID_LIST_PROPERTY_NAME)
	private final List<String> findingIds;

	/**
	 * Each DTO covers exactly one finding: findingIds is always a one-element list holding the
	 * same id as blacklistInfo.findingId.
	 */
	public FindingBlacklistInfo67Dto(IIdeIdentifiableFinding finding, long timestamp, String user, String rationale,
									 EFindingBlacklistType type) {
		this.blacklistInfo = new Info(finding, timestamp, user, rationale, type);
		this.findingIds = Collections.singletonList(finding.getId());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
