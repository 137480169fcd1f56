package com.melnevo.ide.commons.util.net;

import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utilities for {@link URI}s. All methods work on the raw (encoded) components, so percent-encodings are kept as
 * they are.
 */
public final class UriUtils {

	private UriUtils() {
	}

	/**
	 * Assembles a hierarchical URI from the given raw components.
	 *
	 * @param scheme      the scheme, e.g. {@code https}.
	 * @param rawUserInfo the encoded user info, or null.
	 * @param host        the host (IPv6 addresses in brackets), or null.
	 * @param port        the port, or -1.
	 * @param rawPath     the encoded path, or null.
	 * @param rawQuery    the encoded query, or null.
	 * @param rawFragment the encoded fragment, or null.
	 * @throws IllegalArgumentException if the components don't form a valid URI.
	 */
	public static URI assemble(String scheme, @Nullable String rawUserInfo, @Nullable String host, int port,
			@Nullable String rawPath, @Nullable String rawQuery, @Nullable String rawFragment) {
		StringBuilder authority = new StringBuilder();
		if (rawUserInfo != null) {
			authority.append(rawUserInfo).append('@');
		}
		if (host != null) {
			authority.append(host);
		}
		if (port != -1) {
			authority.append(':').append(port);
		}
		return create(scheme, authority.toString(), rawPath, rawQuery, rawFragment);
	}

	/** Returns the given URI with its authority (user info, host and port) replaced by the given raw authority. */
	public static URI replaceAuthority(URI uri, String newRawAuthority) {
		return create(uri.getScheme(), Objects.requireNonNull(newRawAuthority), uri.getRawPath(), uri.getRawQuery(),
				uri.getRawFragment());
	}

	/** Returns the given URI without user info, e.g. {@code https://host/} for {@code https://user:key@host/}. */
	public static URI stripUserInfo(URI uri) {
		String rawAuthority = uri.getRawAuthority();
		if (rawAuthority == null || uri.getRawUserInfo() == null) {
			return uri;
		}
		String hostAndPort = rawAuthority.substring(rawAuthority.lastIndexOf('@') + 1);
		return replaceAuthority(uri, hostAndPort);
	}

	/** Returns the given URI without fragment. */
	public static URI stripFragment(URI uri) {
		if (uri.getRawFragment() == null) {
			return uri;
		}
		return create(uri.getScheme(), rawAuthorityOf(uri), uri.getRawPath(), uri.getRawQuery(), null);
	}

	/**
	 * Returns the given URI with a path that ends in a slash, e.g. {@code https://host/melnevo/} for
	 * {@code https://host/melnevo}; an empty path becomes {@code /}.
	 */
	public static URI ensurePathHasTrailingSlash(URI uri) {
		String rawPath = uri.getRawPath();
		if (uri.isOpaque() || (rawPath != null && rawPath.endsWith("/"))) {
			return uri;
		}
		String newPath = rawPath == null ? "/" : rawPath + "/";
		return create(uri.getScheme(), rawAuthorityOf(uri), newPath, uri.getRawQuery(), uri.getRawFragment());
	}

	/**
	 * Returns the given URI with a path that does not end in a slash, e.g. {@code https://host/melnevo} for
	 * {@code https://host/melnevo/}; the path {@code /} becomes empty.
	 */
	public static URI ensurePathHasNoTrailingSlash(URI uri) {
		String rawPath = uri.getRawPath();
		if (uri.isOpaque() || rawPath == null || !rawPath.endsWith("/")) {
			return uri;
		}
		String newPath = rawPath.substring(0, rawPath.length() - 1);
		return create(uri.getScheme(), rawAuthorityOf(uri), newPath, uri.getRawQuery(), uri.getRawFragment());
	}

	/** Whether the given URIs are equal when a trailing slash of their paths is ignored. */
	public static boolean equalsIgnoringTrailingSlash(URI first, URI second) {
		return ensurePathHasTrailingSlash(first).equals(ensurePathHasTrailingSlash(second));
	}

	/**
	 * Returns the decoded segments of the URI's path. A leading slash does not start a segment, while a trailing slash
	 * ends the path with an empty segment, e.g. {@code [a, b c, ]} for {@code a/b%20c/} and {@code [a]} for
	 * {@code /a}. An empty path has the single, empty segment.
	 */
	public static ImmutableList<String> getPathSegments(URI uri) {
		String rawPath = Objects.requireNonNullElse(uri.getRawPath(), "");
		if (rawPath.startsWith("/")) {
			rawPath = rawPath.substring(1);
		}
		ImmutableList.Builder<String> segments = ImmutableList.builder();
		for (String rawSegment : rawPath.split("/", -1)) {
			// '+' is a literal plus in a URI path, unlike in form-encoded data.
			segments.add(URLDecoder.decode(rawSegment.replace("+", "%2B"), StandardCharsets.UTF_8));
		}
		return segments.build();
	}

	/**
	 * Returns the raw authority of the URI, or an empty string for an empty authority as in {@code file:///a}, or null
	 * if the URI has no authority at all as in {@code file:/a}.
	 */
	private static @Nullable String rawAuthorityOf(URI uri) {
		if (uri.getRawAuthority() != null) {
			return uri.getRawAuthority();
		}
		String rawSchemeSpecificPart = uri.getRawSchemeSpecificPart();
		if (rawSchemeSpecificPart != null && rawSchemeSpecificPart.startsWith("//")) {
			return "";
		}
		return null;
	}

	/** Creates a URI from raw components; a null authority is left out, an empty one is kept as {@code //}. */
	private static URI create(@Nullable String scheme, @Nullable String rawAuthority, @Nullable String rawPath,
			@Nullable String rawQuery, @Nullable String rawFragment) {
		StringBuilder uri = new StringBuilder();
		if (scheme != null) {
			uri.append(scheme).append(':');
		}
		if (rawAuthority != null) {
			uri.append("//").append(rawAuthority);
		}
		if (rawPath != null) {
			uri.append(rawPath);
		}
		if (rawQuery != null) {
			uri.append('?').append(rawQuery);
		}
		if (rawFragment != null) {
			uri.append('#').append(rawFragment);
		}
		return URI.create(uri.toString());
	}
}
