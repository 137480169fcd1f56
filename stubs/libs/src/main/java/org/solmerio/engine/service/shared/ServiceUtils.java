// Stand-in for the maker's library class org.solmerio.engine.service.shared.ServiceUtils (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.service.shared;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** URL encoding helpers for service calls. */
public class ServiceUtils {

	/** Encodes a single URL path segment (UTF-8; a '/' is encoded too, spaces become %20). */
	public static String encodePathSegment(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Encodes a URL query parameter name or value (UTF-8, form encoding). */
	public static String encodeQueryParameter(String parameter) {
		return URLEncoder.encode(parameter, StandardCharsets.UTF_8);
	}
}
