package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Variant of the findings blacklist. This is accepted from the API by the blacklist endpoint.
 *
 */
public record FindingBlacklistInfo57Dto(@JsonProperty("blacklistInfo") FindingBlacklistInfo57Dto.Info blacklistInfo,
                                        @JsonProperty("findingIds") List<String> findingIds) {

    /**
     * Builds a request for exactly one finding. The same id goes into the info and into the
     * single-element findingIds list, so both always name the same finding.
     */
    public static FindingBlacklistInfo57Dto forSingleFinding(String findingId, long timestamp, String user,
                                                             String rationale, EFindingBlacklistType type) {
        // List.of returns an unmodifiable list and throws a NullPointerException for a null
        // finding id.
        return new FindingBlacklistInfo57Dto(new Info(findingId, timestamp, user, rationale, type),
                List.of(findingId));
    }

    /** Information about the blacklisting of findings. */
    @JsonProperty("blacklistInfo")
    @Override
    public Info blacklistInfo() {
        return blacklistInfo;
    }

    /** The identities of the findings to be blacklisted. */
    @JsonProperty("findingIds")
    @Override
    public List<String> findingIds() {
        return findingIds;
    }

    /** @see Info#type */
    public enum EFindingBlacklistType {
        /** The finding is not a real problem. */
        FALSE_POSITIVE,

        /** There won't be a fix, tolerate its existence. */
        TOLERATION
    }

    /**
     * A DTO for findings blacklisted for a single revision.
     *
     */
    public record Info(@JsonProperty("findingId") String findingId, @JsonProperty("timestamp") long timestamp,
                       @JsonProperty("user") String user, @JsonProperty("rationale") String rationale,
                       @JsonProperty("type") EFindingBlacklistType type) {

        /** The partition-unique finding id. */
        @JsonProperty("findingId")
        @Override
        public String findingId() {
            return findingId;
        }

        /** Timestamp when the blacklist has been created. */
        @JsonProperty("timestamp")
        @Override
        public long timestamp() {
            return timestamp;
        }

        /** User that performed the blacklisting. */
        @JsonProperty("user")
        @Override
        public String user() {
            return user;
        }

        /** Rationale for blacklisting the finding. */
        @JsonProperty("rationale")
        @Override
        public String rationale() {
            return rationale;
        }

        /**
         * The type of finding blacklist.
         */
        @JsonProperty("type")
        @Override
        public EFindingBlacklistType type() {
            // Jackson writes the constant's name, for example FALSE_POSITIVE, so renaming a
            // constant changes the value in the JSON.
            return type;
        }
    }

}
