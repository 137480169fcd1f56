package com.melnevo.ide.commons.mappings;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Result of {@link IDEProjectSettings#map(URI, ResourceReference, RelativeUniformPath)}, indicating if a suitable mapping was
 * found and if not, why not.
 */
public abstract class ResourceMappingResult {

	/**
	 * Every field is checked for null in the constructor, so the accessors never return null.
	 */
	@VisibleForTesting
	/* package */ static final class SuccessfulResourceMapping extends ResourceMappingResult {

		private final URI serverUrl;
		private final String projectId;
		private final ResourceReference mappingRoot;
		private final UniformPath mappingRootPath;

		private SuccessfulResourceMapping(URI serverUrl, String projectId,
										  ResourceReference mappingRoot, UniformPath mappingRootPath) {
			this.serverUrl = Objects.requireNonNull(serverUrl);
			this.projectId = Objects.requireNonNull(projectId);
			this.mappingRoot = Objects.requireNonNull(mappingRoot);
			this.mappingRootPath = Objects.requireNonNull(mappingRootPath);
		}

		@Override
		public boolean isSuccessful() {
			return true;
		}

		@Override
		public URI getServerUrl() {
			return serverUrl;
		}

		@Override
		public String getProjectId() {
			return projectId;
		}

		@Override
		public ResourceReference getMappingRoot() {
			return mappingRoot;
		}

		@Override
		public RemoteResourceReference getMappedResource(ResourceReference localResource) {
			// Plain local resources carry no branch, so the reference is built with a null branch.
			return getMappedResource(localResource, null);
		}

		@Override
		public RemoteResourceReference getMappedResource(VcsResourceReference vcsResource) {
			// An absent branch on the VCS resource becomes null, which is the same as the plain
			// local case.
			return getMappedResource(vcsResource.getResource(), vcsResource.getBranch().orElse(null));
		}

		@Override
		public Optional<ResourceReference> getLocalFile(UniformPath remotePath) {
			// Remote to local: paths outside the mapping root give empty instead of throwing.
			if (!mappingRootPath.hasDescendant(remotePath)) {
				return Optional.empty();
			}
			// Strips as many leading segments as the root has. For root "src/main" (2 segments),
			// "src/main/a/B.java" leaves "a/B.java", which is then resolved as a file under
			// mappingRoot.
			RelativeUniformPath pathBelowMappingRoot = remotePath.getSubPath(mappingRootPath.getPathSegments().size());
			return Optional.of(ResourceReferenceUtils.resolveFile(mappingRoot, pathBelowMappingRoot));
		}

		/**
		 * Local to remote: the resource's path relative to mappingRoot is appended to
		 * mappingRootPath. With mappingRootPath "src/main" and a resource at "a/B.java" below
		 * mappingRoot, the result is "src/main/a/B.java". Whether a folder or a file reference is
		 * built follows localResource.isFolder().
		 */
		private @NonNull RemoteResourceReference getMappedResource(ResourceReference localResource, @Nullable String branch) {
			RelativeUniformPath relativePath = ResourceReferenceUtils.computeRelativeUniformPath(mappingRoot,
					localResource);
			UniformPath path = mappingRootPath.resolve(relativePath);
			if (localResource.isFolder()) {
				return RemoteResourceReference.forFolder(serverUrl, projectId, branch, path);
			} else {
				return RemoteResourceReference.forFile(serverUrl, projectId, branch, path);
			}
		}

		@Override
		public MappingProblem getMappingFailure() {
			// Reading a failure reason from a success is treated as misuse, mirroring the failed
			// variant's accessors.
			throw new IllegalStateException("Resource mapping was successful.");
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			// Exact class comparison means a success never equals a failure.
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			SuccessfulResourceMapping that = (SuccessfulResourceMapping) other;
			return Objects.equals(serverUrl, that.serverUrl) &&
					Objects.equals(projectId, that.projectId) &&
					Objects.equals(mappingRoot, that.mappingRoot) &&
					Objects.equals(mappingRootPath, that.mappingRootPath);
		}

		@Override
		public int hashCode() {
			return Objects.hash(serverUrl, projectId, mappingRoot, mappingRootPath);
		}
	}

	/**
	 * Holds only the reason. Every mapping accessor throws IllegalStateException, so callers must
	 * check isSuccessful first.
	 */
	@VisibleForTesting
	/* package */ static final class FailedResourceMapping extends ResourceMappingResult {

		private final MappingProblem reason;

		private FailedResourceMapping(MappingProblem reason) {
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
		public URI getServerUrl() {
			throw new IllegalStateException("Resource mapping was not successful.");
		}

		@Override
		public String getProjectId() {
			throw new IllegalStateException("Resource mapping was not successful.");
		}

		@Override
		public ResourceReference getMappingRoot() {
			throw new IllegalStateException("Resource mapping was not successful.");
		}

		@Override
		public RemoteResourceReference getMappedResource(ResourceReference localResource) {
			throw new IllegalStateException("Resource mapping was not successful.");
		}

		@Override
		public RemoteResourceReference getMappedResource(VcsResourceReference localResource) {
			throw new IllegalStateException("Resource mapping was not successful.");
		}

		@Override
		public Optional<ResourceReference> getLocalFile(UniformPath remotePath) {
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

	/** Creates a result for successful mapping */
	public static ResourceMappingResult success(URI serverUrl, String projectId, ResourceReference mappingRoot,
												UniformPath mappingRootPath) {
		return new SuccessfulResourceMapping(serverUrl, projectId, mappingRoot, mappingRootPath);
	}

	/** Creates a result for failed mapping */
	public static ResourceMappingResult failure(MappingProblem reason) {
		return new FailedResourceMapping(reason);
	}

	/** Indicates whether the resource was successfully mapped. The mapping accessors of this result will throw {@link IllegalStateException} if this returns false. */
	public abstract boolean isSuccessful();

	/** The URL of the Melnevo server determined from the found mapping. */
	public abstract URI getServerUrl();

	/** The Melnevo project ID determined from the found mapping. */
	public abstract String getProjectId();

	/**
	 * The base location of the local resource selected in the mapping.
	 */
	public abstract ResourceReference getMappingRoot();

	/**
	 * Returns the mapped path of the local resource under the found mapping.
	 * <p>
	 * For a folder, returns a {@link RemoteResourceReference} pointing to the mapped Melnevo
	 * directory, otherwise one pointing to the mapped Melnevo file.
	 */
	public abstract RemoteResourceReference getMappedResource(ResourceReference localResource);

	/**
	 * Returns the mapped path of the local resource when accessed through a version control system
	 */
	public abstract RemoteResourceReference getMappedResource(VcsResourceReference localResource);

	/**
	 * Given a full uniform path as it is contained in a Melnevo finding, applies the reverse mapping to return the
	 * corresponding {@link ResourceReference} of the local resource.
	 *
	 * @param remotePath The Melnevo path for which to retrieve the corresponding local resource.
	 * @return The {@link ResourceReference} for the given Melnevo path, or empty if the path is not below the
	 *         mapping root.
	 */
	public abstract Optional<ResourceReference> getLocalFile(UniformPath remotePath);

	/**
	 * @return a problem description for the failed mapping or throw a {@link IllegalStateException} if the mapping succeeded.
	 */
	public abstract MappingProblem getMappingFailure();

	/**
	 * The reflective helper runs on the concrete subclass, so its fields appear in the output.
	 */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
