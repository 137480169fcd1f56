/*
 * Holds an immutable snapshot of what a pre-commit run would upload: the items per upload target
 * and, optionally, server limits per target. The constructors copy the map and every value set
 * into Guava immutable collections, so later edits to the caller's maps or sets do not reach the
 * session. Limits are attached afterwards with withServerLimits, which returns a new session
 * instead of changing this one. The limit getters fall back to the -1 sentinels for targets
 * without reported limits.
 */
package com.melnevo.ide.commons.precommit;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.service.shared.data.PreCommitServerLimits;

public final class PreCommitSession {

	/** If a server does not report a limit on file sizes, this method will return -1 in {@link #getMaxItemSizeForTarget(UploadTarget)}.  */
	public static final long UNKNOWN_ITEM_SIZE_LIMIT = -1L;

	/** If a server does not report a limit on the number of files, this method will return -1 in {@link #getMaxItemCountForTarget(UploadTarget)}. */
	public static final int UNKNOWN_ITEM_COUNT_LIMIT = -1;

	/** Maps upload targets to the items to upload for that target. */
	private final ImmutableMap<UploadTarget, ImmutableSet<UploadItem>> uploadItemsByTarget;

	/** Maps the upload targets to their report from the server determining which files should be filtered out. */
	private final ImmutableMap<UploadTarget, PreCommitServerLimits> serverLimitsByTarget;

	public PreCommitSession(Map<UploadTarget, ? extends Set<UploadItem>> uploadItemsByTarget) {
		// Starts with no limits, so both limit getters return -1 for every target until
		// withServerLimits is used.
		this(uploadItemsByTarget, ImmutableMap.of());
	}

	public PreCommitSession(
			Map<UploadTarget, ? extends Set<UploadItem>> uploadItemsByTarget,
			Map<UploadTarget, PreCommitServerLimits> serverLimitsByTarget
	) {
		this.uploadItemsByTarget = immutableCopyOf(uploadItemsByTarget);
		this.serverLimitsByTarget = ImmutableMap.copyOf(serverLimitsByTarget);
	}

	/**
	 * Copying each value set as well as the map is what keeps the session unaffected by the
	 * caller. ImmutableSet.copyOf and the immutable map both reject null entries with
	 * NullPointerException.
	 */
	private static <K, V> ImmutableMap<K, ImmutableSet<V>> immutableCopyOf(Map<K, ? extends Set<V>> uploadItemsByTarget) {
		return uploadItemsByTarget.entrySet().stream().collect(
				ImmutableMap.toImmutableMap(
						Map.Entry::getKey,
						v -> ImmutableSet.copyOf(v.getValue())
				)
		);
	}

	public boolean isEmpty() {
		return uploadItemsByTarget.isEmpty();
	}

	/**
	 * Differs from isEmpty: a session whose targets all have empty sets is not empty but has no
	 * upload items. An empty map also returns true here, since allMatch on an empty stream is
	 * true.
	 */
	public boolean hasNoUploadItems() {
		return uploadItemsByTarget.values().stream().allMatch(Collection::isEmpty);
	}

	public PreCommitSession withServerLimits(Map<UploadTarget, PreCommitServerLimits> serverLimitsByTarget) {
		// Replaces any earlier limits wholesale rather than merging, and keeps the same items.
		return new PreCommitSession(uploadItemsByTarget, serverLimitsByTarget);
	}

	public Set<UploadTarget> getUploadTargets() {
		return uploadItemsByTarget.keySet();
	}

	public Set<UploadItem> getUploadItems() {
		// Merges all targets into one new set, so an item that is equal in every field under two
		// targets appears once.
		return uploadItemsByTarget.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
	}

	public Set<UploadItem> getUploadItems(UploadTarget target) {
		// A target not in the session yields an empty set rather than null.
		return uploadItemsByTarget.getOrDefault(target, ImmutableSet.of());
	}

	public long getMaxItemSizeForTarget(UploadTarget target) {
		PreCommitServerLimits serverLimits = serverLimitsByTarget.get(target);
		if (serverLimits == null) {
			return UNKNOWN_ITEM_SIZE_LIMIT;
		}
		return serverLimits.getFileSizeLimitInBytes();

	}

	public int getMaxItemCountForTarget(UploadTarget target) {
		PreCommitServerLimits serverLimits = serverLimitsByTarget.get(target);
		if (serverLimits == null) {
			return UNKNOWN_ITEM_COUNT_LIMIT;
		}
		return serverLimits.getFileCountLimit();
	}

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
		return Objects.equals(uploadItemsByTarget, that.uploadItemsByTarget) && Objects.equals(
				serverLimitsByTarget, that.serverLimitsByTarget);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uploadItemsByTarget, serverLimitsByTarget);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
