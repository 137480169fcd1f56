package com.melnevo.ide.commons.findings;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Objects;

/**
 * Represents a files content which needs to be uploaded to Melnevo during a pre-commit request.
 */
public final class PreCommitUploadItem {

	/** The local resource this item applies to. */
	private final ResourceReference localResource;

	/** The remote resource this item belongs to. */
	private final RemoteResourceReference remoteResource;

	/** The hash of the file content. */
	private final String contentHash;

	/**
	 * All three values are required; null throws NullPointerException.
	 */
	public PreCommitUploadItem(ResourceReference localResource, RemoteResourceReference remoteResource, String contentHash) {
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.contentHash = Objects.requireNonNull(contentHash);
	}

	/** Returns the local resource this item applies to. */
	public ResourceReference getLocalResource() {
		return localResource;
	}

	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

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
		return Objects.equals(localResource, that.localResource)
				&& Objects.equals(remoteResource, that.remoteResource)
				&& Objects.equals(contentHash, that.contentHash);
	}

	@Override
	public int hashCode() {
		// Only localResource is hashed. This stays consistent with equals because equal items
		// share it, but items differing only in content hash land in the same bucket.
		return Objects.hash(localResource);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
