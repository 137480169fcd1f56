package com.melnevo.ide.commons.vcs;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The files created, modified and removed by a change (e.g. a commit or the uncommitted changes of a checkout). A file
 * is in at most one of the three sets.
 */
public final class ChangeSet {

	/** The change set without any changes. */
	public static final ChangeSet EMPTY = new ChangeSet(ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of());

	private final ImmutableSet<ResourceReference> createdFiles;

	private final ImmutableSet<ResourceReference> modifiedFiles;

	private final ImmutableSet<ResourceReference> removedFiles;

	/**
	 * Creates the change set.
	 *
	 * @throws IllegalArgumentException if a file is in more than one of the sets.
	 */
	public ChangeSet(Set<ResourceReference> createdFiles, Set<ResourceReference> modifiedFiles,
			Set<ResourceReference> removedFiles) {
		this.createdFiles = ImmutableSet.copyOf(createdFiles);
		this.modifiedFiles = ImmutableSet.copyOf(modifiedFiles);
		this.removedFiles = ImmutableSet.copyOf(removedFiles);
		checkDisjoint(this.createdFiles, this.modifiedFiles);
		checkDisjoint(this.createdFiles, this.removedFiles);
		checkDisjoint(this.modifiedFiles, this.removedFiles);
	}

	private static void checkDisjoint(Set<ResourceReference> files, Set<ResourceReference> otherFiles) {
		for (ResourceReference file : files) {
			if (otherFiles.contains(file)) {
				throw new IllegalArgumentException("File changed in more than one way: " + file);
			}
		}
	}

	/** Returns the files that were created. */
	public ImmutableSet<ResourceReference> getCreatedFiles() {
		return createdFiles;
	}

	/** Returns the files that were modified. */
	public ImmutableSet<ResourceReference> getModifiedFiles() {
		return modifiedFiles;
	}

	/** Returns the files that were removed. */
	public ImmutableSet<ResourceReference> getRemovedFiles() {
		return removedFiles;
	}

	/** Returns whether this change set contains no changes. */
	public boolean isEmpty() {
		return createdFiles.isEmpty() && modifiedFiles.isEmpty() && removedFiles.isEmpty();
	}

	/**
	 * Returns the change set that results from applying this change set first and the given one afterwards. For
	 * example, a file created here and modified there is created, a file created here and removed there is not changed
	 * at all, and a file removed here and created there is modified.
	 */
	public ChangeSet andThen(ChangeSet next) {
		Set<ResourceReference> created = new HashSet<>(createdFiles);
		Set<ResourceReference> modified = new HashSet<>(modifiedFiles);
		Set<ResourceReference> removed = new HashSet<>(removedFiles);

		for (ResourceReference file : next.createdFiles) {
			if (removed.remove(file)) {
				modified.add(file);
			} else if (!modified.contains(file)) {
				created.add(file);
			}
		}
		for (ResourceReference file : next.modifiedFiles) {
			if (!created.contains(file)) {
				removed.remove(file);
				modified.add(file);
			}
		}
		for (ResourceReference file : next.removedFiles) {
			if (!created.remove(file)) {
				modified.remove(file);
				removed.add(file);
			}
		}
		return new ChangeSet(created, modified, removed);
	}

	/**
	 * Returns the changes of the files that are at or below one of the given resources.
	 */
	public ChangeSet filter(Collection<ResourceReference> resources) {
		return new ChangeSet(filter(createdFiles, resources), filter(modifiedFiles, resources),
				filter(removedFiles, resources));
	}

	private static Set<ResourceReference> filter(Set<ResourceReference> files,
			Collection<ResourceReference> resources) {
		Set<ResourceReference> filteredFiles = new HashSet<>();
		for (ResourceReference file : files) {
			if (resources.stream().anyMatch(file::isAtOrBelow)) {
				filteredFiles.add(file);
			}
		}
		return filteredFiles;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ChangeSet)) {
			return false;
		}
		ChangeSet that = (ChangeSet) other;
		return createdFiles.equals(that.createdFiles) && modifiedFiles.equals(that.modifiedFiles)
				&& removedFiles.equals(that.removedFiles);
	}

	@Override
	public int hashCode() {
		return Objects.hash(createdFiles, modifiedFiles, removedFiles);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
