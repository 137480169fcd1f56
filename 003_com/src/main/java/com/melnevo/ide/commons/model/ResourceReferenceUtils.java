package com.melnevo.ide.commons.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.net.UrlEscapers;
import com.melnevo.ide.commons.util.UriUtils;

import java.net.URI;
import java.util.List;

import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Utility methods for working with {@link ResourceReference}s. */
public class ResourceReferenceUtils {

	/**
	 * Computes the relative path of the given reference relative to the given base. The resource must be at or below
	 * the base.
	 */
	public static RelativeUniformPath computeRelativeUniformPath(ResourceReference base, ResourceReference resource) {
		// URI.relativize returns the resource URI unchanged when the base is not a prefix of it,
		// so without this check the result would be an absolute path rather than a relative one.
		Preconditions.checkArgument(resource.isAtOrBelow(base), "Reference %s must be at or below base %s", resource,
				base);
		URI baseUri = base.toUri();
		URI resourceUri = resource.toUri();
		URI relativeUri = baseUri.relativize(resourceUri);
		List<String> unescapedSegments = UriUtils.getPathSegments(relativeUri);
		// Lists.transform returns a lazy view, so each segment is escaped again every time the
		// list is read.
		List<String> uniformPathSegments = Lists.transform(unescapedSegments, UniformPath::escapeSegment);
		if (resource.isFolder()) {
			// must chop off last segment, which is empty
			uniformPathSegments = uniformPathSegments.subList(0, uniformPathSegments.size() - 1);
		}
		return RelativeUniformPath.of(uniformPathSegments);
	}

	/**
	 * Resolve the given relative uniform path below the given base folder and return a {@link ResourceReference} to
	 * this folder.
	 */
	public static ResourceReference resolveFolder(ResourceReference baseFolder,
			RelativeUniformPath relativeUniformPath) {
		return resolve(baseFolder, relativeUniformPath, true);
	}

	/**
	 * Resolve the given relative uniform path below the given base folder and return a {@link ResourceReference} to
	 * this file.
	 */
	public static ResourceReference resolveFile(ResourceReference baseFolder,
			RelativeUniformPath relativeUniformPath) {
		return resolve(baseFolder, relativeUniformPath, false);
	}

	private static ResourceReference resolve(ResourceReference baseFolder,
			RelativeUniformPath relativeUniformPath, boolean isFolder) {
		// URI.resolve drops everything after the last '/' of the base path, so only a folder base
		// gives a result below it.
		Preconditions.checkArgument(baseFolder.isFolder());

		// 1) unescape uniform path segments and reescape resulting path components for urls
		//    this is necessary because file/folder names might contain special characters that need to be quoted
		List<String> unescapedSegments = Lists.transform(relativeUniformPath.getSegments(),
				UniformPath::unescapeSegment);
		// Uniform path escaping and URL escaping differ, so each segment is unescaped first.
		// Guava's path segment escaper then turns a space into "%20" and a '/' inside a name into
		// "%2F", so a name stays one segment.
		List<String> urlEscapedPathComponents = Lists.transform(unescapedSegments,
				UrlEscapers.urlPathSegmentEscaper()::escape);

		// 2) resolve path components against base URI using the URI class
		URI baseFolderUri = baseFolder.toUri();
		// the leading "./" keeps the first path component from being parsed as a URI scheme
		URI relativeUri = URI.create("./" + String.join("/", urlEscapedPathComponents));
		URI resolvedUri = baseFolderUri.resolve(relativeUri);

		if (isFolder) {
			// Folder references get a trailing slash so that later resolve and relativize calls
			// treat them as directories.
			return ResourceReference.forFolder(UriUtils.ensurePathHasTrailingSlash(resolvedUri));
		} else {
			return ResourceReference.forFile(resolvedUri);
		}
	}
}
