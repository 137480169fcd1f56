package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A description of a commit in terms of concrete commits, branches, and timestamps.
 */
public final class IdeCommit implements Comparable<IdeCommit> {

    /**
     * Orders commits by timestamp, then by branch name (missing names first), then by descending ancestor level.
     */
    private static final Comparator<IdeCommit> COMPARATOR = Comparator.nullsFirst(Comparator.comparingLong(IdeCommit::getTimestamp)
            .thenComparing(commit -> commit.getBranchName().orElse(null), Comparator.nullsFirst(Comparator.<String>naturalOrder()))
            .thenComparing(Comparator.comparingInt(IdeCommit::getAncestorLevel).reversed()));

    /**
     * The branch name of the commit.
     */
    @JsonProperty
    private final @Nullable String branchName;

    /**
     * The timestamp of the commit.
     * If this is from a branch head, this is {@link Long#MAX_VALUE}.
     */
    @JsonProperty
    private final long timestamp;

    /**
     * The ancestor level of the commit, i.e. the number of commits to reach back.
     * If this is from a branch head, this is 0.
     */
    @JsonProperty
    private final int ancestorLevel;

    /**
     * The timestamp is not checked, and a null branch name is allowed. Only the ancestor level is
     * validated.
     */
    @JsonCreator
    private IdeCommit(@JsonProperty @Nullable String branchName, @JsonProperty long timestamp,
                      @JsonProperty int ancestorLevel) {
        Preconditions.checkArgument(ancestorLevel >= 0, "Ancestor level must be non-negative: %s", ancestorLevel);
        this.branchName = branchName;
        this.timestamp = timestamp;
        this.ancestorLevel = ancestorLevel;
    }

    /**
     * Creates the given branch's head commit.
     */
    public static IdeCommit head(@Nullable String branchName) {
        // Long.MAX_VALUE makes a head sort after every timestamped commit under COMPARATOR.
        return new IdeCommit(branchName, Long.MAX_VALUE, 0);
    }

    /**
     * Creates the first commit at or before the given timestamp on the given branch, if any.
     */
    public static IdeCommit atTimestamp(@Nullable String branchName, long timestamp) {
        return new IdeCommit(branchName, timestamp, 0);
    }

    /**
     * Returns the first ancestor commit that is the given number of commits before this one.
     */
    public IdeCommit ancestors(int ancestorLevel) {
        Preconditions.checkArgument(ancestorLevel >= 0, "Ancestor level must be non-negative: %s", ancestorLevel);
        if (ancestorLevel == 0) {
            // A zero offset returns this same instance.
            return this;
        }
        // Levels add up. For example, atTimestamp(b, t).ancestors(2).ancestors(3) has level 5,
        // with the branch and timestamp unchanged.
        return new IdeCommit(branchName, timestamp, this.ancestorLevel + ancestorLevel);
    }

    public Optional<String> getBranchName() {
        return Optional.ofNullable(branchName);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getAncestorLevel() {
        return ancestorLevel;
    }

    @Override
    public int compareTo(IdeCommit that) {
        // A higher ancestor level sorts first. For the same timestamp and branch, level 3 comes
        // before level 1. Because of nullsFirst, compareTo(null) returns a positive value instead
        // of throwing.
        return COMPARATOR.compare(this, that);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        IdeCommit that = (IdeCommit) other;
        // These are the same three fields COMPARATOR uses, so compareTo returns 0 exactly when
        // equals is true.
        return Objects.equals(branchName, that.branchName) && timestamp == that.timestamp && ancestorLevel == that.ancestorLevel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(branchName, timestamp, ancestorLevel);
    }

    @Override
    public String toString() {
        return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
    }

}
