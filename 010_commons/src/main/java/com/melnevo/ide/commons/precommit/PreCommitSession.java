package com.melnevo.ide.commons.precommit;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.service.shared.data.PreCommitServerLimits;

/** A Pre-Commit analysis session with Melnevo. */
public final class PreCommitSession {

	/**
	 * {@link #getMaxItemSizeForTarget(UploadTarget)} returns this when limits are unknown.
	 */
	public static final long UNKNOWN_ITEM_SIZE_LIMIT = -1;
	/**
	 * {@link #getMaxItemCountForTarget(UploadTarget)} returns this when limits are unknown.
	 */
	public static final int UNKNOWN_ITEM_COUNT_LIMIT = -1;

	/**
	 * Both maps are stored as passed in, without copying, so later changes by the caller show up
	 * in this session and in its equals and hashCode.
	 */
	private final Map<UploadTarget, Set<UploadItem>> uploadItemsByTarget;

	private final Map<UploadTarget, PreCommitServerLimits> serverLimitsByTarget;

	/**
	 * Creates a new session. No server limits are set and thus {@link #getMaxItemSizeForTarget(UploadTarget)} will
	 * return {@link #UNKNOWN_ITEM_SIZE_LIMIT} and {@link #getMaxItemCountForTarget(UploadTarget)} will return {@link
	 * #UNKNOWN_ITEM_COUNT_LIMIT}.
	 */
	public PreCommitSession(Map<UploadTarget, Set<UploadItem>> uploadItemsByTarget) {
		// The empty map means every target reports unknown limits.
		this(uploadItemsByTarget, Collections.emptyMap());
	}

	/** Creates a new session with the given server limits. */
	public PreCommitSession(Map<UploadTarget, Set<UploadItem>> uploadItemsByTarget,
							 Map<UploadTarget, PreCommitServerLimits> serverLimitsByTarget) {
		this.uploadItemsByTarget = uploadItemsByTarget;
		this.serverLimitsByTarget = serverLimitsByTarget;
	}

	/** Creates a copy of this instance with additional server limits. */
	public PreCommitSession withServerLimits(Map<UploadTarget, PreCommitServerLimits> serverLimitsByTarget) {
		// The new session shares the same item map. The given limits replace the old ones and are
		// not merged with them.
		return new PreCommitSession(uploadItemsByTarget, serverLimitsByTarget);
	}

	/** Returns the targets for the upload items of the current session. */
	public Set<UploadTarget> getUploadTargets() {
		// This is the map's own key set, so it reflects changes to the map.
		return uploadItemsByTarget.keySet();
	}

	/**
	 * Returns all upload items for the current session.
	 */
	public Set<UploadItem> getUploadItems() {
		// This builds a new set on each call. An item listed under several targets appears once,
		// by UploadItem equality.
		return uploadItemsByTarget.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
	}

	/**
	 * Returns all items for the current session for the given target, or an empty set if there are none.
	 */
	public Set<UploadItem> getUploadItems(UploadTarget target) {
		// A target that is missing and a target mapped to an empty set look the same to callers.
		return uploadItemsByTarget.getOrDefault(target, Collections.emptySet());
	}

	/**
	 * Returns the maximum size of items that can be uploaded for the given target or {@link #UNKNOWN_ITEM_SIZE_LIMIT}
	 * if unknown. For {@link #UNKNOWN_ITEM_SIZE_LIMIT}, the server limit has to be checked during upload
	 * and might cause failure.
	 */
	public long getMaxItemSizeForTarget(UploadTarget target) {
		PreCommitServerLimits serverLimits = serverLimitsByTarget.get(target);
		if (serverLimits == null) {
			return UNKNOWN_ITEM_SIZE_LIMIT;
		}
		// With an entry present, the server's value is returned unchanged; only a missing entry
		// yields the -1 constant.
		return serverLimits.getFileSizeLimitInBytes();
	}

	/**
	 * Returns the maximum number of items that can be uploaded for the given target or {@link #UNKNOWN_ITEM_COUNT_LIMIT}
	 * if unknown. For {@link #UNKNOWN_ITEM_COUNT_LIMIT}, the server limit has to be checked during upload
	 * and might cause failure.
	 */
	public int getMaxItemCountForTarget(UploadTarget target) {
		PreCommitServerLimits serverLimits = serverLimitsByTarget.get(target);
		if (serverLimits == null) {
			return UNKNOWN_ITEM_COUNT_LIMIT;
		}
		return serverLimits.getFileCountLimit();
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other == null) {
			return false;
		}

		if (getClass() != other.getClass()) {
			return false;
		}

		PreCommitSession that = (PreCommitSession) other;

		return Objects.equals(uploadItemsByTarget, that.uploadItemsByTarget)
				&& Objects.equals(serverLimitsByTarget, that.serverLimitsByTarget);
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hash(uploadItemsByTarget, serverLimitsByTarget);
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
