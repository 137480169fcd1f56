package com.melnevo.ide.commons.mappings;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Represents the result of mapping a local resource ({@link VcsResourceReference}) to a remote Melnevo resource
 * ({@link RemoteResourceReference}).
 */
public abstract class ResourceMappingResult {

	/**
	 * Creates a successful mapping from {@link VcsResourceReference localResource} to {@link RemoteResourceReference
	 * remoteResource}.
	 */
	public static ResourceMappingResult success(VcsResourceReference localResource,
			RemoteResourceReference remoteResource) {
		return new SuccessfulResourceMapping(localResource, remoteResource);
	}

	/** Creates a result to signal that no mapping was found because of the given problem. */
	public static ResourceMappingResult failure(MappingProblem reason) {
		return new FailedResourceMapping(reason);
	}

	/** Whether the mapping was successful, i.e. the underlying VCS resource could be mapped to Melnevo. */
	public abstract boolean isSuccessful();

	/** The Melnevo server of the mapped resource. */
	public URI getServerUrl() {
		// Valid only on a successful result; on a failure getRemoteResource() throws
		// IllegalStateException.
		return getRemoteResource().getServerUrl();
	}

	/** The Melnevo project ID of the mapped resource. */
	public String getProjectId() {
		return getRemoteResource().getMelnevoProject();
	}

	/** The Melnevo resource resolved from {@link #getLocalResource()}. */
	public abstract RemoteResourceReference getRemoteResource();

	/** The local, VCS-based resource that was used to derive the {@link #getRemoteResource()}. */
	public abstract VcsResourceReference getLocalResource();

	/** If mapping was not successful, describes the reason as {@link MappingProblem}. */
	public abstract MappingProblem getMappingFailure();

	/**
	 * A successful result holds both resources and no problem. Asking it for the problem throws
	 * IllegalStateException, so callers check isSuccessful() first.
	 */
	@VisibleForTesting
	final static class SuccessfulResourceMapping extends ResourceMappingResult {
		private final VcsResourceReference localResource;

		private final RemoteResourceReference remoteResource;

		private SuccessfulResourceMapping(VcsResourceReference localResource, RemoteResourceReference resource) {
			this.localResource = localResource;
			this.remoteResource = resource;
		}

		@Override
		public boolean isSuccessful() {
			return true;
		}

		@Override
		public VcsResourceReference getLocalResource() {
			return localResource;
		}

		@Override
		public RemoteResourceReference getRemoteResource() {
			return remoteResource;
		}

		@Override
		public MappingProblem getMappingFailure() {
			// A successful result has no problem to report, so this accessor always fails instead
			// of returning a value.
			throw new IllegalStateException("Resource mapping was successful.");
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			// Comparing getClass() means a success never equals a failure, even though both share
			// the same base type.
			if (other == null || getClass() != other.getClass()) {
				return false;
			}

			SuccessfulResourceMapping that = (SuccessfulResourceMapping) other;
			return Objects.equals(localResource, that.localResource) &&
					Objects.equals(remoteResource, that.remoteResource);
		}

		@Override
		public int hashCode() {
			return Objects.hash(localResource, remoteResource);
		}
	}

	/**
	 * A failure holds only the problem. Both resource accessors throw IllegalStateException, as do
	 * getServerUrl() and getProjectId(), which go through them.
	 */
	@VisibleForTesting
	final static class FailedResourceMapping extends ResourceMappingResult {

		private final MappingProblem reason;

		private FailedResourceMapping(MappingProblem reason) {
			// A null reason is rejected, so every failure carries a problem that
			// MappingsNotifications can turn into a notification.
			this.reason = Objects.requireNonNull(reason);
		}

		@Override
		public MappingProblem getMappingFailure() {
			return reason;
		}

		@Override
		public boolean isSuccessful() {
			return false;
		}

		@Override
		public RemoteResourceReference getRemoteResource() {
			throw new IllegalStateException("Resource mapping was not successful.");
		}

		@Override
		public VcsResourceReference getLocalResource() {
			throw new IllegalStateException("Resource mapping was not successful.");
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}

			FailedResourceMapping that = (FailedResourceMapping) other;
			return Objects.equals(reason, that.reason);
		}

		@Override
		public int hashCode() {
			return Objects.hash(reason);
		}
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
