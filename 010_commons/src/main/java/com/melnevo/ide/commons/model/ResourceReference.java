package com.melnevo.ide.commons.model;

import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reference to a resource, represented as a hierarchical URI.
 * <p>
 * Can represent folders (URI ends with a slash) and files (without slash).
 */
public final class ResourceReference {

	/**
	 * Creates a file reference.
	 *
	 * @param file
	 *            A hierarchical URI ending without slash.
	 */
	public static ResourceReference forFile(URI file) {
		Preconditions.checkArgument(!file.getPath().endsWith("/"),"File URIs must not end in a slash: %s", file);
		return new ResourceReference(file);
	}

	/**
	 * Creates a file reference.
	 * <p>
	 * This function is not implemented. URIs cannot be constructed from
	 * {@link java.nio.file.Path}. Either use {@link Paths#get(URI)} to build
	 * the path from a URI or {@link Path#toUri()} to get the URI. See also the
	 * Javadoc of {@link Path}.
	 */
	@SuppressWarnings("unused")
	private static ResourceReference forFile(Path file) {
		// Being private, this overload and the ones below make calls with a Path or a File fail to
		// compile outside this class instead of silently choosing another overload.
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	/**
	 * Creates a file reference.
	 * <p>
	 * This function is not implemented. URIs cannot be constructed from
	 * {@link File}. Either use {@link Paths#get(URI)} to build the path from a
	 * URI or {@link File#toURI()} to get the URI. See also the Javadoc of
	 * {@link Path}.
	 */
	@SuppressWarnings("unused")
	private static ResourceReference forFile(File file) {
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	/**
	 * Creates a folder reference.
	 *
	 * @param folder
	 *            A hierarchical URI ending with slash.
	 */
	public static ResourceReference forFolder(URI folder) {
		Preconditions.checkArgument(folder.getPath().endsWith("/"), "Folder URIs must end in a slash: %s", folder);
		return new ResourceReference(folder);
	}

	/**
	 * Creates a folder reference.
	 * <p>
	 * This function is not implemented. URIs cannot be constructed from
	 * {@link java.nio.file.Path}. Either use {@link Paths#get(URI)} to build
	 * the path from a URI or {@link Path#toUri()} to get the URI. See also the
	 * Javadoc of {@link Path}.
	 */
	@SuppressWarnings("unused")
	private static ResourceReference forFolder(Path folder) {
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	/**
	 * Creates a folder reference.
	 * <p>
	 * This function is not implemented. URIs cannot be constructed from
	 * {@link File}. Either use {@link Paths#get(URI)} to build the path from a
	 * URI or {@link File#toURI()} to get the URI. See also the Javadoc of
	 * {@link Path}.
	 */
	@SuppressWarnings("unused")
	private static ResourceReference forFolder(File folder) {
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	private final URI uri;

	private ResourceReference(URI uri) {
		// uri is dereferenced here, so a null URI fails before requireNonNull is reached. An
		// absolute, hierarchical URI is needed because isFolder and isAtOrBelow read its path, and
		// toPath needs its scheme.
		Preconditions.checkArgument(uri.isAbsolute(), "URI must be absolute: %s", uri);
		Preconditions.checkArgument(!uri.isOpaque(), "URI must be hierarchical: %s", uri);

		this.uri = Objects.requireNonNull(uri);
	}

	/**
	 * Returns a URI referencing the same resource but with the URI path
	 * component ending in slash.
	 * <p>
	 * {@link ResourceReference#isFolder()} will return {@code true} for the
	 * returned URI. However, the URI itself may be different from the input.
	 */
	public static URI ensurePathHasTrailingSlash(URI uri) {
		try {
			return new URI(
					uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
					// The prefix yields the "scheme:///path" form when no host is given
					(uri.getHost() == null ? "//" : "") + StringUtils.ensureEndsWith(uri.getPath(), "/"),
					uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			throw new AssertionError("Cannot happen when 'uri' is syntactically correct", e);
		}
	}

	/**
	 * Whether this reference corresponds to a folder. If this is
	 * <code>false</code>, the resource can be a file or not exist at all.
	 */
	public boolean isFolder() {
		// Folder status comes only from the trailing slash; the file system is never consulted.
		return uri.getPath().endsWith("/");
	}

	/**
	 * Returns whether this resource is at or below the given base resource. In
	 * particular, the function returns <code>true</code> if the two resources
	 * equal.
	 */
	public boolean isAtOrBelow(ResourceReference other) {
		URI relativizedUri = other.uri.relativize(uri);
		return !relativizedUri.equals(uri);
	}

	/** Returns the underlying URI. */
	public URI toUri() {
		return uri;
	}

	/** Returns the underlying file system path if the URI uses "file" scheme. */
	public Path toPath() {
		// Checking first yields an IllegalStateException with the URI instead of an error from
		// Paths.get for a scheme it cannot handle.
		Preconditions.checkState(hasPath(), "URI must use 'file' scheme: %s", uri);
		return Paths.get(uri);
	}

	/**
	 * Whether this resource is located in the local file system and
	 * {@link #toPath()} is thus available.
	 * <p>
	 * The method checks whether the URI scheme equals "file" (ignoring case).
	 */
	public boolean hasPath() {
		// The scheme is never null because the constructor requires an absolute URI. "FILE:" is
		// accepted as well.
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(uri);
	}

	/**
	 * @see Object#equals(Object)
	 */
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

		ResourceReference that = (ResourceReference) other;

		// Exact URI equality: a folder and a file reference differ by the trailing slash alone.
		return Objects.equals(uri, that.uri);
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Returns a String representation of the resource referenced suitable for
	 * displaying in a user interface.
	 * <p>
	 * If the resource uses scheme "file" the method returns the result of
	 * {@link Path#toString()}. Otherwise the URI is returned.
	 */
	public String toDisplayString() {
		if (hasPath()) {
			return toPath().toString();
		}
		return uri.toString();
	}

	/**
	 * Returns only the last segment of the {@link #toDisplayString()} for
	 * "file" resources, otherwise the URI.
	 */
	public String toShortDisplayString() {
		if (hasPath()) {
			return toPath().getFileName().toString();
		}
		return uri.toString();
	}
}
