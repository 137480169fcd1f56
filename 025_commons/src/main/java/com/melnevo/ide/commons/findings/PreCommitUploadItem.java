package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Objects;

/**
 * Immutable value object containing the information needed to perform a pre-commit analysis of a resource and the
 * subsequent display of results in an IDE.
 */
public final class PreCommitUploadItem {

	/**
	 * The local resource that the data is for.
	 */
	private final ResourceReference localResource;

	/**
	 * The remote resource reference to be used for findings.
	 */
	private final RemoteResourceReference remoteResource;

	/**
	 * The hash of the resource content.
	 */
	private final String contentHash;

	/**
	 * Constructor.
	 *
	 * @param localResource  The resource that the data is for.
	 * @param remoteResource The remote resource corresponding to the local resource, see {@link #getLocalResource()}.
	 * @param contentHash    The hash of the resource content.
	 */
	public PreCommitUploadItem(ResourceReference localResource,
							   RemoteResourceReference remoteResource, String contentHash) {
		// All three values are required and null throws NullPointerException here, so equals never
		// compares null fields.
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.contentHash = Objects.requireNonNull(contentHash);
	}

	/**
	 * The local resource that the data is for.
	 */
	public ResourceReference getLocalResource() {
		return localResource;
	}

	/**
	 * The remote resource reference to be used for findings.
	 */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/**
	 * The hash of the resource content.
	 */
	public String getContentHash() {
		return contentHash;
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
		PreCommitUploadItem that = (PreCommitUploadItem) other;
		// The content hash is part of equality: the same resource with changed content is a
		// different item.
		return Objects.equals(localResource, that.localResource) && Objects.equals(remoteResource, that.remoteResource)
				&& Objects.equals(contentHash, that.contentHash);
	}

	@Override
	public int hashCode() {
		// Only the local resource is hashed. This is still consistent with equals, since equal
		// items share it, but items differing only in remote resource or content hash get the same
		// hash.
		return Objects.hash(localResource);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
