package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.lang.IdeToStringHelpers;

import java.io.File;
import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * A reference to a file or folder. Can either be on a local or remote file
 * system.
 */
public final class ResourceReference {

	/** The name of the {@link #uri} property. */
	private static final String URI_PROPERTY = "uri";

	/**
	 * The URI of the resource. This is either a file URI or an HTTP URI, depending
	 * on whether it is a local or remote resource.
	 */
	@JsonProperty(URI_PROPERTY)
	private final URI uri;

	/**
	 * Creates a file reference from the same object that {@link #toUri} returns for
	 * a file reference.
	 *
	 * @throws IllegalArgumentException
	 *             if the given URI ends with a slash
	 */
	public static ResourceReference forFile(URI file) {
		Preconditions.checkArgument(!file.getPath().endsWith("/"), "File URIs must not end in a slash: %s", file);
		return new ResourceReference(file);
	}

	/** Deliberately not supported. */
	private static ResourceReference forFile(Path file) {
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	/** Deliberately not supported. */
	private static ResourceReference forFile(File file) {
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	/**
	 * Creates a folder reference from the same object that {@link #toUri} returns
	 * for a folder reference.
	 *
	 * @throws IllegalArgumentException
	 *             if the given URI does not end with a slash
	 */
	public static ResourceReference forFolder(URI folder) {
		Preconditions.checkArgument(folder.getPath()
				.endsWith("/"), "Folder URIs must end in a slash: %s", folder);
		return new ResourceReference(folder);
	}

	/** Deliberately not supported. */
	private static ResourceReference forFolder(Path folder) {
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	/** Deliberately not supported. */
	private static ResourceReference forFolder(File folder) {
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	@JsonCreator
	private ResourceReference(
			@JsonProperty(URI_PROPERTY)
					URI uri) {
		Preconditions.checkArgument(uri.isAbsolute(), "URI must be absolute: %s", uri);
		Preconditions.checkArgument(!uri.isOpaque(), "URI must be hierarchical: %s", uri);
		this.uri = Objects.requireNonNull(uri);
	}

	public boolean isFolder() {
		return uri.getPath()
				.endsWith("/");
	}

	public boolean isFile() {
		return !isFolder();
	}

	/** Tests whether this resource is at or below the given resource. */
	public boolean isAtOrBelow(ResourceReference that) {
		URI relativizedUri = that.uri.relativize(uri);
		return !relativizedUri.equals(uri);
	}

	/**
	 * Gets the URI for this reference so it can be passed to external libraries
	 * that work with URIs.
	 *
	 * @see #forFile
	 * @see #forFolder
	 * @see #toPath
	 */
	public URI toUri() {
		return uri;
	}

	/**
	 * Gets the local path for this file or folder reference. Only valid for local
	 * file or folder references.
	 */
	public Path toPath() {
		Preconditions.checkState(hasPath(), "URI must use 'file' scheme: %s", uri);
		try {
			return Paths.get(uri);
		} catch (IllegalArgumentException | FileSystemNotFoundException | SecurityException e) {
			throw new IllegalStateException(String.format("Cannot get path from URI: %s", uri), e);
		}
	}

	/**
	 * Returns true if {@link #toPath()} will work.
	 */
	public boolean hasPath() {
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uri);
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
		ResourceReference that = (ResourceReference) other;
		return Objects.equals(uri, that.uri);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}

	/**
	 * Gets the resource an end user should see. This string is not unambiguous, so
	 * don't use it for programmatic access.
	 *
	 * @see #toPath()
	 * @see #toUri()
	 */
	public String toDisplayString() {
		if (hasPath()) {
			return toPath().toString();
		} else {
			return uri.toString();
		}
	}

	/**
	 * Gets the resource an end user should see. This string is not unambiguous, so
	 * don't use it for programmatic access.
	 */
	public String toShortDisplayString() {
		if (hasPath()) {
			return toPath().getFileName()
					.toString();
		} else {
			return uri.toString();
		}
	}
}
