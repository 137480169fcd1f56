package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.io.File;
import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * A reference to a resource that is not tied to a particular workspace version.
 */
public final class ResourceReference {

    /**
     * The URI of the file.
     * <p>
     * This must be absolute and hierarchical. Further constraints may be applied depending on {@link #isFolder()} and
     * {@link #hasPath()}.
     */
    @JsonProperty
    private final URI uri;

    /**
     * The given URI must not end in a slash.
     */
    public static ResourceReference forFile(URI file) {
        // For an opaque URI getPath() returns null, so this throws NullPointerException before the
        // constructor's hierarchy check runs.
        Preconditions.checkArgument(!file.getPath().endsWith("/"), "File URIs must not end in a slash: %s", file);
        return new ResourceReference(file);
    }

    /**
     * Deliberately not provided; use {@link #forFile(URI)} instead.
     */
    private static ResourceReference forFile(Path file) {
        throw new UnsupportedOperationException("Deliberately not provided");
    }

    /**
     * Deliberately not provided; use {@link #forFile(URI)} instead.
     */
    private static ResourceReference forFile(File file) {
        throw new UnsupportedOperationException("Deliberately not provided");
    }

    /**
     * The given URI must end in a slash.
     */
    public static ResourceReference forFolder(URI folder) {
        Preconditions.checkArgument(folder.getPath().endsWith("/"), "Folder URIs must end in a slash: %s", folder);
        return new ResourceReference(folder);
    }

    /**
     * Deliberately not provided; use {@link #forFolder(URI)} instead.
     */
    private static ResourceReference forFolder(Path folder) {
        throw new UnsupportedOperationException("Deliberately not provided");
    }

    /**
     * Deliberately not provided; use {@link #forFolder(URI)} instead.
     */
    private static ResourceReference forFolder(File folder) {
        throw new UnsupportedOperationException("Deliberately not provided");
    }

    @JsonCreator
    private ResourceReference(@JsonProperty URI uri) {
        // A null URI throws NullPointerException here, before requireNonNull is reached. A
        // relative URI such as "src/a.txt" is rejected.
        Preconditions.checkArgument(uri.isAbsolute(), "URI must be absolute: %s", uri);
        Preconditions.checkArgument(!uri.isOpaque(), "URI must be hierarchical: %s", uri);
        this.uri = Objects.requireNonNull(uri);
    }

    /** Whether this references a folder. */
    public boolean isFolder() {
        // Folder versus file is decided solely by the trailing slash. The same rule applies to
        // references created from JSON, which bypass the factory checks.
        return uri.getPath().endsWith("/");
    }

    /** Whether this references a file. */
    public boolean isFile() {
        return !isFolder();
    }

    /**
     * Whether this reference is equal to or below the given one, i.e. whether the given URI is a prefix of this
     * one.
     */
    public boolean isAtOrBelow(ResourceReference that) {
        URI relativizedUri = that.uri.relativize(this.uri);
        return !relativizedUri.equals(this.uri);
    }

    /** References the same resource without using the file system. */
    public URI toUri() {
        return uri;
    }

    /** References the same resource using the file system. Requires {@link #hasPath()}. */
    public Path toPath() {
        // Beyond the scheme check, Paths.get can still fail, for example on a query or authority
        // part. Such failures are rethrown as IllegalStateException.
        Preconditions.checkState(hasPath(), "URI must use 'file' scheme: %s", uri);
        try {
            return Paths.get(uri);
        } catch (IllegalArgumentException | FileSystemNotFoundException | SecurityException exception) {
            throw new IllegalStateException(String.format("Cannot get path from URI: %s", uri), exception);
        }
    }

    /** Whether the URI of this reference has the {@code file} scheme. */
    public boolean hasPath() {
        // The comparison ignores case because URI schemes are case-insensitive, so "FILE:" also
        // counts.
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

    /** Returns a debugging string. */
    @Override
    public String toString() {
        return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
    }

    /** Returns a user-readable string. Not useful for locations. */
    public String toDisplayString() {
        if (hasPath()) {
            // This goes through toPath(), so a file URI that cannot become a path throws
            // IllegalStateException instead of falling back to the URI text.
            return toPath().toString();
        } else {
            return uri.toString();
        }
    }

    /** Returns a very user-readable string. Not useful for locations. */
    public String toShortDisplayString() {
        if (hasPath()) {
            Path path = toPath();
            Path fileName = path.getFileName();
            return fileName != null ? fileName.toString() : path.toString();
        } else {
            return uri.toString();
        }
    }
}
