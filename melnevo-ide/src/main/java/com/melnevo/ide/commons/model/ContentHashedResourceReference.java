package com.melnevo.ide.commons.model;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A remote resource reference together with an optional hash of its content.
 */
public class ContentHashedResourceReference {

	/** The remote resource. */
	private final RemoteResourceReference remoteResource;

	/** The hash of the content of the resource, or null if none is known. */
	private final @Nullable String contentHash;

	/** Creates a resource reference with the given arguments */
	public ContentHashedResourceReference(RemoteResourceReference remoteResource, @Nullable String contentHash) {
		this.remoteResource = remoteResource;
		this.contentHash = contentHash;
	}

	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	public Optional<String> getContentHash() {
		return Optional.ofNullable(contentHash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(remoteResource, contentHash);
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
		ContentHashedResourceReference that = (ContentHashedResourceReference) other;
		return Objects.equals(remoteResource, that.remoteResource) &&
				Objects.equals(contentHash, that.contentHash);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}
}
