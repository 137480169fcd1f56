package com.melnevo.ide.commons.findings;

import com.google.common.base.MoreObjects;
import com.google.common.hash.Hashing;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable value object containing the information needed to perform a pre-commit analysis of a resource and the
 * subsequent display of results in an IDE: either the local content of a file or the deletion of the file.
 */
public final class PreCommitUploadItem {

	/** The content hash of a deletion; it cannot clash with the hex hash of any content. */
	private static final String DELETION_CONTENT_HASH = "<deleted>";

	/** The local resource that the data is for, with its VCS branch. */
	private final VcsResourceReference localResource;

	/** The remote resource reference (on the pre-commit branch) to be used for findings. */
	private final RemoteResourceReference remoteResource;

	/** The local content, or null if the file is deleted. */
	private final @Nullable String content;

	/** The hash of the content. */
	private final String contentHash;

	private PreCommitUploadItem(VcsResourceReference localResource, RemoteResourceReference remoteResource,
			@Nullable String content) {
		this.localResource = Objects.requireNonNull(localResource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.content = content;
		if (content == null) {
			contentHash = DELETION_CONTENT_HASH;
		} else {
			contentHash = Hashing.sha256().hashString(content, StandardCharsets.UTF_8).toString();
		}
	}

	/** Creates an item that uploads the given local content of the resource. */
	public static PreCommitUploadItem contentChanges(VcsResourceReference localResource,
			RemoteResourceReference remoteResource, String content) {
		return new PreCommitUploadItem(localResource, remoteResource, Objects.requireNonNull(content));
	}

	/** Creates an item that reports the resource as deleted locally. */
	public static PreCommitUploadItem deletion(VcsResourceReference localResource,
			RemoteResourceReference remoteResource) {
		return new PreCommitUploadItem(localResource, remoteResource, null);
	}

	/** The local resource that the data is for, with its VCS branch. */
	public VcsResourceReference getLocalResource() {
		return localResource;
	}

	/** The remote resource reference to be used for findings. */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/** Whether the item reports the deletion of the resource. */
	public boolean isDeletion() {
		return content == null;
	}

	/** The local content; null for a deletion. */
	public @Nullable String getContent() {
		return content;
	}

	/** The hash of the content. A deletion has a fixed hash of its own. */
	public String getContentHash() {
		return contentHash;
	}

	/** The size of the content in bytes (UTF-8); 0 for a deletion. */
	public long getContentSize() {
		if (content == null) {
			return 0;
		}
		return content.getBytes(StandardCharsets.UTF_8).length;
	}

	/** The Melnevo server the item is uploaded to. */
	public URI getServer() {
		return remoteResource.getServerUrl();
	}

	/** The Melnevo project the item is uploaded to. */
	public String getMelnevoProject() {
		return remoteResource.getMelnevoProject();
	}

	/** The branch of the remote resource, if any. */
	public Optional<String> getRemoteBranch() {
		return remoteResource.getBranch();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		PreCommitUploadItem that = (PreCommitUploadItem) other;
		// The hash stands for the content, so the same resource with changed content is a
		// different item.
		return localResource.equals(that.localResource) && remoteResource.equals(that.remoteResource)
				&& contentHash.equals(that.contentHash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(localResource, remoteResource, contentHash);
	}

	@Override
	public String toString() {
		// The content itself is left out, as it may be large.
		return MoreObjects.toStringHelper(this).add("localResource", localResource)
				.add("remoteResource", remoteResource).add("deletion", isDeletion()).add("contentHash", contentHash)
				.toString();
	}
}
