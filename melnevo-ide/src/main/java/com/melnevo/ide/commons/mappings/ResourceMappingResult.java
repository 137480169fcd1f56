/*
 * Pairs a VCS resource reference with the remote resource it maps to, answering server and project
 * questions from the remote side and comparing instances by both references.
 */
package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Small value holder class that stores the result of the mapping of a vcs resource to a melnevo
 * resource.
 */
public final class ResourceMappingResult {

	final private VcsResourceReference localResource;
	final private RemoteResourceReference remoteResource;

	/**
	 * References are stored as given without null checks, so a null remote resource makes the
	 * server and project getters throw NullPointerException.
	 */
	public ResourceMappingResult(VcsResourceReference localResource, RemoteResourceReference remoteResource) {
		this.localResource = localResource;
		this.remoteResource = remoteResource;
	}

	public VcsResourceReference getLocalResource() {
		return localResource;
	}

	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	public URI getServerUrl() {
		return getRemoteResource().getServerUrl();
	}

	/**
	 * Returns the same value as getMelnevoProject, so both accessors always agree.
	 */
	public String getProjectId() {
		return getRemoteResource().getMelnevoProject();
	}

	/** Returns the Melnevo project of the mapped remote resource. */
	public String getMelnevoProject() {
		return getRemoteResource().getMelnevoProject();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// Since the class is final, this exact-class check accepts the same objects an instanceof
		// test would.
		if (getClass() != other.getClass()) {
			return false;
		}
		ResourceMappingResult that = (ResourceMappingResult) other;
		// Objects.equals lets two null references count as equal instead of throwing.
		return Objects.equals(localResource, that.localResource) && Objects.equals(remoteResource, that.remoteResource);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal results share a hash code.
		return Objects.hash(localResource, remoteResource);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
