package com.melnevo.ide.commons.model;

import com.google.common.base.Preconditions;
import com.google.common.net.UrlEscapers;
import com.melnevo.ide.commons.util.net.UriUtils;
import com.melnevo.ide.config.path.CodePathFragment;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Utilities for working with {@link ResourceReference} instances.
 */
public class ResourceReferenceUtils {

	/**
	 * Computes the relative code path from one resource to another resource beneath
	 * it.
	 * 
	 * @param base
	 *            The base resource.
	 * @param resource
	 *            The resource at or below the base.
	 * @return The code path fragment of the resource relative to the base.
	 */
	public static CodePathFragment computeCodePathFragment(ResourceReference base, ResourceReference resource) {
		Preconditions.checkArgument(resource.isAtOrBelow(base), "Reference %s must be at or below base %s", resource,
				base);

		URI baseUri = base.toUri();
		URI resourceUri = resource.toUri();
		URI relativeUri = baseUri.relativize(resourceUri);
		List<String> unescapedSegments = UriUtils.getPathSegments(relativeUri);
		if (resource.isFolder()) {
			unescapedSegments = unescapedSegments.subList(0, unescapedSegments.size() - 1);
		}

		return CodePathFragment.of(unescapedSegments.toArray(new String[] {}));
	}

	/**
	 * Creates a child resource reference under the given folder from the given code
	 * path fragment.
	 */
	public static ResourceReference resolveFolder(ResourceReference baseFolder, CodePathFragment codePathFragment) {
		return resolve(baseFolder, codePathFragment, true);
	}

	/**
	 * Creates a child resource reference under the given folder from the given code
	 * path fragment.
	 */
	public static ResourceReference resolveFile(ResourceReference baseFolder, CodePathFragment codePathFragment) {
		return resolve(baseFolder, codePathFragment, false);
	}

	/**
	 * Creates a child resource reference under the given folder from the given code
	 * path fragment. {@link ResourceReference#forFile} or
	 * {@link ResourceReference#forFolder} will be called depending on the given
	 * {@code isFolder} argument.
	 */
	private static ResourceReference resolve(ResourceReference baseFolder, CodePathFragment codePathFragment,
			boolean isFolder) {
		Preconditions.checkArgument(baseFolder.isFolder());

		URI baseFolderUri = baseFolder.toUri();
		URI relativeUri = URI.create("./" + codePathFragment.segments()
				.map(UrlEscapers.urlPathSegmentEscaper()::escape)
				.collect(Collectors.joining("/")));
		URI resolvedUri = baseFolderUri.resolve(relativeUri);

		if (isFolder) {
			return ResourceReference.forFolder(UriUtils.ensurePathHasTrailingSlash(resolvedUri));
		} else {
			return ResourceReference.forFile(resolvedUri);
		}
	}
}
