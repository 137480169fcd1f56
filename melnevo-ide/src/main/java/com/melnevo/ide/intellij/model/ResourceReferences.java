package com.melnevo.ide.intellij.model;

import com.google.common.annotations.VisibleForTesting;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.UriPathUtils;
import com.melnevo.ide.commons.util.net.UriUtils;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Factory methods to create {@link ResourceReference}s. In contrast to {@link ResourceReference#forFile} and {@link
 * ResourceReference#forFolder(URI)}, these can handle special cases where the {@link VirtualFile} does not agree with
 * {@link URI#create} on how the URI is created.
 */
public class ResourceReferences {

	private static final Logger LOGGER = LogManager.getLogger(ResourceReferences.class);

	/** Creates a new {@link ResourceReference} for the given {@link VirtualFile}, if possible. */
	public static Optional<ResourceReference> fromVirtualFile(@Nullable VirtualFile virtualFile) {
		if (virtualFile == null) {
			return Optional.empty();
		}

		String uriScheme = virtualFile.getFileSystem().getProtocol();
		// Only the local "file" protocol yields a reference; other virtual file systems give an
		// empty result and a debug log line.
		if (!"file".equalsIgnoreCase(uriScheme)) {
			LOGGER.debug("Cannot create resource reference for {}", virtualFile);
			return Optional.empty();
		}

		String uriPath = UriPathUtils.toAbsoluteUriPath(virtualFile.getPath());
		URI uri = URI.create(String.format("%s://%s", uriScheme, uriPath));
		// Normalized before the trailing slash is added, so folder URIs get the same authority as
		// file URIs.
		uri = fixUp(uri);
		if (virtualFile.isDirectory()) {
			return Optional.of(ResourceReference.forFolder(UriUtils.ensurePathHasTrailingSlash(uri)));
		} else {
			return Optional.of(ResourceReference.forFile(uri));
		}
	}

	/**
	 * Returns the existing local {@link VirtualFile} of the given {@link ResourceReference}, if any. This is the
	 * inverse of {@link #fromVirtualFile(VirtualFile)}; WSL resources ({@code file://wsl.localhost/...}) are resolved
	 * as UNC paths.
	 */
	public static Optional<VirtualFile> toVirtualFile(ResourceReference resource) {
		if (!resource.hasPath()) {
			return Optional.empty();
		}
		Path path;
		try {
			path = toPath(resource.toUri());
		} catch (IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
			LOGGER.debug("Cannot resolve {} to a local path", resource, e);
			return Optional.empty();
		}
		return Optional.ofNullable(LocalFileSystem.getInstance().findFileByNioFile(path));
	}

	private static Path toPath(URI uri) {
		// Paths.get rejects file URIs with an authority, which WSL resources have.
		if (uri.getAuthority() != null && !uri.getAuthority().isEmpty()) {
			return Paths.get("//" + uri.getAuthority() + uri.getPath());
		}
		return Paths.get(uri);
	}

	@VisibleForTesting
	static URI fixUp(URI uri) {
		if (uri.toString().startsWith("file:////wsl$/")) {
			uri = URI.create("file://wsl$/" + uri.toString().substring("file:////wsl$/".length()));
		}
		if (uri.toString().startsWith("file:////wsl.localhost/")) {
			uri = URI.create("file://wsl.localhost/" + uri.toString().substring("file:////wsl.localhost/".length()));
		}
		if ("wsl$".equals(uri.getAuthority())) {
			// Replace the deprecated `wsl$` authority with `wsl.localhost`.
			uri = UriUtils.replaceAuthority(uri, "wsl.localhost");
		}
		return uri;
	}
}
