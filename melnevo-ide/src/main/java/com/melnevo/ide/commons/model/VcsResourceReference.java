package com.melnevo.ide.commons.model;

import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A reference to a resource in a specific VCS, optionally on a given branch.
 */
public class VcsResourceReference {

	private final ResourceReference resource;
	/** The branch within the repository. May be absent. */
	@Nullable
	private final String branch;

	/**
	 * The resource is required. A null branch means no branch is given.
	 */
	public VcsResourceReference(ResourceReference resource, @Nullable String branch) {
		this.resource = Objects.requireNonNull(resource);
		this.branch = branch;
	}

	public ResourceReference getResource() {
		return resource;
	}

	/** The branch within the repository. May be absent. */
	public Optional<String> getBranch() {
		// This is empty exactly when the instance was constructed with a null branch.
		return Optional.ofNullable(branch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(resource, branch);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// Comparing exact classes means a subclass instance is never equal to a plain instance.
		// Equality covers the same two fields as hashCode.
		if (getClass() != other.getClass()) {
			return false;
		}
		VcsResourceReference that = (VcsResourceReference) other;
		if (Objects.equals(resource, that.resource) && Objects.equals(branch, that.branch)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
