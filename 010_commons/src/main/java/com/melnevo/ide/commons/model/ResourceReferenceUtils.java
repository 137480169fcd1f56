package com.melnevo.ide.commons.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility methods for {@link ResourceReference}.
 */
public class ResourceReferenceUtils {

	/**
	 * Creates a {@link RelativeUniformPath} for the given resource relative to
	 * a base path. The given resource must be inside the base.
	 *
	 * @return a {@link RelativeUniformPath} where the URI-unescaped segments are
	 * escaped as safe UniformPath segments.
	 */
	public static RelativeUniformPath create(ResourceReference base, ResourceReference resource) {
		// The precondition uses the same prefix test as relativize below, so the relative URI is
		// never the resource URI itself. Equal references yield an empty path.
		Preconditions.checkArgument(resource.isAtOrBelow(base), "Reference %s must be at or below base %s", resource,
				base);

		URI baseURI = base.toUri();
		URI resourceURI = resource.toUri();

		URI relativeURI = baseURI.relativize(resourceURI);
		// The raw path is split so that an escaped "%2F" inside a segment stays in that segment
		// until decoding. omitEmptyStrings drops the empty piece after a folder's trailing slash.
		// Example: "src/My%20File.java" gives "src" and "My File.java".
		Iterable<String> uriEscapedSegments = Splitter.on('/').omitEmptyStrings().split(relativeURI.getRawPath());
		Iterable<String> unescapedSegments = Iterables.transform(uriEscapedSegments,
				ResourceReferenceUtils::unescapeURIPathSegment);
		Iterable<String> uniformPathEscapedSegments = Iterables.transform(unescapedSegments,
				UniformPath::escapeSegment);

		return RelativeUniformPath.of(Lists.newArrayList(uniformPathEscapedSegments));
	}

	private static String unescapeURIPathSegment(String pathSegment) throws AssertionError {
		try {
			return URLDecoder.decode(pathSegment.replace("+", "%2B"), StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError("Cannot happen; UTF-8 is always supported", e);
		}
	}

}
