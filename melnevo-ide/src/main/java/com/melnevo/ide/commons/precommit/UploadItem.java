package com.melnevo.ide.commons.precommit;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Objects;

/** Designates the source, destination, and nature of a single upload item. */
public final class UploadItem {

	/** Type of change. */
	public enum EChange {
		/** The upload adds the item to the slot. */
		ADDED,
		/** The upload updates the item in the slot. */
		MODIFIED,
		/** The upload removes the item from the slot. */
		REMOVED
	}

	/** Type of change. */
	private final EChange change;

	/** The resource reference. */
	private final ResourceReference localResource;
	
	/** The size of the upload in bytes. */
	private final long uploadSize;

	/** The path in the target slot. */
	private final RemoteResourceReference remoteResource;

	/** Constructor. */
	public UploadItem(EChange change, ResourceReference localResource, long uploadSize,
			RemoteResourceReference remoteResource) {
		// The change type and both resource references are required; only the size may take any
		// value.
		this.change = Objects.requireNonNull(change);
		this.localResource = Objects.requireNonNull(localResource);
		// The size is stored without a range check. Any long is accepted.
		this.uploadSize = uploadSize;
		this.remoteResource = Objects.requireNonNull(remoteResource);
	}

	/** Type of change. */
	public EChange getChange() {
		return change;
	}

	/** The resource reference. */
	public ResourceReference getLocalResource() {
		return localResource;
	}
	
	/** The size of the upload in bytes. */
	public long getUploadSize() {
		return uploadSize;
	}

	/** The path in the target slot. */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/** Indicates whether the item should be removed. */
	public boolean isRemoved() {
		return change == EChange.REMOVED;
	}

	/** Indicates whether an item is updated. */
	public boolean isUpdated() {
		// isUpdated and isRemoved exclude each other, and together they cover all three change
		// types.
		return change == EChange.ADDED || change == EChange.MODIFIED;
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
		UploadItem that = (UploadItem) other;
		// The size is part of equality. The same local and remote resource with different sizes
		// gives two items, and a set keeps both.
		return Objects.equals(change, that.change) && Objects.equals(localResource, that.localResource)
				&& uploadSize == that.uploadSize && Objects.equals(remoteResource, that.remoteResource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(change, localResource, uploadSize, remoteResource);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
