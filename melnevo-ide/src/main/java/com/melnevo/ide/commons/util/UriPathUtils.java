package com.melnevo.ide.commons.util;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Converts file-system paths into the path component of a URI.
 */
public final class UriPathUtils {

	/** The characters allowed unescaped in a URI path segment (RFC 3986 "pchar" without percent-encodings). */
	private static final String SEGMENT_CHARACTERS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!$&'()*+,;=:@";

	private UriPathUtils() {
	}

	/**
	 * Converts a relative, {@code /}-separated path (e.g. {@code "src/My File.java"}) into a relative URI path
	 * (e.g. {@code "src/My%20File.java"}) that can be {@linkplain java.net.URI#resolve(String) resolved} against a
	 * folder URI. Characters not allowed in a URI path are percent-encoded as UTF-8. If the first segment contains a
	 * colon, {@code "./"} is prepended so that it is not taken for a URI scheme.
	 */
	public static String toRelativeUriPath(String path) {
		Objects.requireNonNull(path);
		StringBuilder uriPath = new StringBuilder();
		int firstSlash = path.indexOf('/');
		String firstSegment = firstSlash < 0 ? path : path.substring(0, firstSlash);
		if (firstSegment.indexOf(':') >= 0) {
			uriPath.append("./");
		}
		path.codePoints().forEach(codePoint -> {
			if (codePoint == '/' || (codePoint < 128 && SEGMENT_CHARACTERS.indexOf(codePoint) >= 0)) {
				uriPath.appendCodePoint(codePoint);
			} else {
				for (byte b : new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8)) {
					uriPath.append('%').append(String.format("%02X", b & 0xFF));
				}
			}
		});
		return uriPath.toString();
	}

	/**
	 * Converts an absolute file-system path (e.g. {@code "/home/me/My File.java"}, {@code "C:\src\A.java"} or a UNC
	 * path {@code "//host/share/A.java"}) into an absolute URI path that starts with {@code /} (e.g.
	 * {@code "/home/me/My%20File.java"}, {@code "/C:/src/A.java"}), to be appended to {@code "file://"}.
	 * Backslashes are taken as separators; other characters are encoded as by {@link #toRelativeUriPath(String)}.
	 */
	public static String toAbsoluteUriPath(String path) {
		String slashedPath = Objects.requireNonNull(path).replace('\\', '/');
		if (!slashedPath.startsWith("/")) {
			slashedPath = "/" + slashedPath;
		}
		return toRelativeUriPath(slashedPath);
	}
}
