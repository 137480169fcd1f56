// Stand-in for the maker's library class org.solmerio.engine.index.shared.CommitDescriptor (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A commit on the server, given by branch and timestamp (ms). Its service call format is
 * {@code [branch:]timestamp}, where the timestamp {@link Long#MAX_VALUE} (latest commit) is written "HEAD". As JSON,
 * {@code {"branchName": …, "timestamp": …}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CommitDescriptor {

	/** Text for the latest commit in the service call format. */
	private static final String HEAD = "HEAD";

	/** Orders commits by timestamp. */
	public static final Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = Comparator
			.comparingLong(CommitDescriptor::getTimestamp);

	/** The branch, null for an unbranched commit. */
	@JsonProperty("branchName")
	private final @Nullable String branchName;

	/** The timestamp in ms; {@link Long#MAX_VALUE} is the latest commit. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Creates a descriptor. */
	@JsonCreator
	public CommitDescriptor(@JsonProperty("branchName") @Nullable String branchName,
			@JsonProperty("timestamp") long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns the latest commit on the given branch. */
	public static CommitDescriptor latestOnBranch(String branchName) {
		return new CommitDescriptor(Objects.requireNonNull(branchName, "branchName"), Long.MAX_VALUE);
	}

	/** Returns the branch, null for an unbranched commit. */
	public @Nullable String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp in ms. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns {@code [branch:]timestamp}, with "HEAD" for the latest commit. */
	public String toServiceCallFormat() {
		String time = timestamp == Long.MAX_VALUE ? HEAD : Long.toString(timestamp);
		if (branchName == null) {
			return time;
		}
		return branchName + ":" + time;
	}

	/** Returns the {@link #toServiceCallFormat() service call format}, URL-encoded for a query parameter. */
	public String toEncodedQueryParam() {
		return URLEncoder.encode(toServiceCallFormat(), StandardCharsets.UTF_8);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CommitDescriptor that && timestamp == that.timestamp
				&& Objects.equals(branchName, that.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	@Override
	public String toString() {
		return toServiceCallFormat();
	}
}
