package com.melnevo.ide.commons.vcs;

import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Describes a revision in a version control system, which may be remote or local. It does not make any assumption about
 * the internal representation of the revisions identifier, nor does it require the author or other metadata to be set.
 */
public final class RevisionDescriptor {

	/**
	 * The actual revision identifier, such as a hash, timestamp or consecutive id.
	 */
	private final String revisionIdentifier;

	/**
	 * The URI of the repository if this is a remote commit, or null if it is a local commit.
	 */
	private final URI repositoryUri;

	/** Constructs a revision descriptor for a local commit. */
	public RevisionDescriptor(String revisionIdentifier) {
		// A null repository URI marks the commit as local.
		this(revisionIdentifier, null);
	}

	public RevisionDescriptor(String revisionIdentifier, URI repositoryUri) {
		this.revisionIdentifier = Objects.requireNonNull(revisionIdentifier);
		// Null is allowed here, unlike the identifier.
		this.repositoryUri = repositoryUri;
	}

	/** Returns the actual revision identifier. */
	public String getRevision() {
		return revisionIdentifier;
	}

	/** Returns the repository URI of this commit, or null if it is a local commit. */
	public URI getRepositoryUri() {
		return repositoryUri;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		RevisionDescriptor that = (RevisionDescriptor) o;
		// The same identifier in a local and a remote commit, or in two repositories, is unequal.
		// The identifier is compared directly because the constructor guarantees it is non-null.
		return revisionIdentifier.equals(that.revisionIdentifier) && Objects.equals(repositoryUri, that.repositoryUri);
	}

	@Override
	public int hashCode() {
		return Objects.hash(revisionIdentifier, repositoryUri);
	}

}
