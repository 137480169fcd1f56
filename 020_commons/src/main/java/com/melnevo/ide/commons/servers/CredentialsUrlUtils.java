/*
 * Converts between a single HTTP(S) URL string and a CredentialsUrl, and builds AuthenticationInfo
 * from the parsed result. The string form carries the URL-encoded username and access key in the
 * user-info, and an optional fragment that turns on trusting all certificates. deserialize(String)
 * parses the text into a URI and hands it to deserialize(URI), which validates the URI, splits and
 * decodes the user-info, then strips user-info and fragment to get the plain server URL. serialize
 * reverses this by encoding the credentials back into a URL.
 */
package com.melnevo.ide.commons.servers;

import com.melnevo.ide.commons.util.net.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contains conversion methods for {@link CredentialsUrl}s.
 */
public class CredentialsUrlUtils {

	private static final Logger LOGGER = LogManager.getLogger(CredentialsUrlUtils.class);

	/**
	 * deserialize compares the fragment to this value exactly and case-sensitively; serialize
	 * writes it only when the flag is true.
	 */
	private static final String TRUST_ALL_CERTIFICATES_FRAGMENT = "trust-all-certificates";

	/**
	 * Parses the {@code credentialUrl} into a {@link CredentialsUrl}.
	 */
	public static CredentialsUrl deserialize(String credentialUrl) {
		try {
			// URI syntax errors are rethrown as IllegalArgumentException, keeping the original
			// exception as the cause.
			return deserialize(new URI(credentialUrl));
		} catch (URISyntaxException e) {
			LOGGER.catching(e);
			throw new IllegalArgumentException(String.format("Not a valid URL: <%s>", credentialUrl), e);
		}
	}

	/**
	 * Parses the {@code credentialUrl} into a {@link CredentialsUrl}.
	 */
	public static CredentialsUrl deserialize(URI credentialUrl) {
		// The absolute check below guarantees getScheme() is non-null, so the scheme comparison
		// cannot throw a NullPointerException.
		if (credentialUrl.isOpaque()) {
			throw new IllegalArgumentException(String.format("Melnevo URL <%s> must not be opaque", credentialUrl));
		}
		if (!credentialUrl.isAbsolute()) {
			throw new IllegalArgumentException(String.format("Melnevo URL <%s> must be absolute", credentialUrl));
		}
		String urlScheme = credentialUrl.getScheme();
		if (!urlScheme.equalsIgnoreCase("http") && !urlScheme.equalsIgnoreCase("https")) {
			throw new IllegalArgumentException(String.format("Melnevo URL <%s> must be HTTP(S)", credentialUrl));
		}

		// The raw user-info keeps its percent escapes, so an encoded ':' inside the username is
		// not taken as the separator; decoding happens only after the split.
		String rawUserInfo = credentialUrl.getRawUserInfo();
		if (rawUserInfo == null) {
			throw new IllegalArgumentException(
					String.format("No 'username:accesskey' given in Melnevo URL <%s>", credentialUrl));
		}
		// The split is at the first colon: "alice:pa:ss" gives username "alice" and password
		// "pa:ss". Either part may be empty, so "alice:" yields an empty password.
		int separator = rawUserInfo.indexOf(':');
		if (separator < 0) {
			throw new IllegalArgumentException(
					String.format("No 'accesskey' given in Melnevo URL <%s>", credentialUrl));
		}
		// URLDecoder applies form decoding, so "a%40b" becomes "a@b" and '+' becomes a space.
		String username = urlDecode(rawUserInfo.substring(0, separator));
		String password = urlDecode(rawUserInfo.substring(separator + 1));

		// Any other fragment, or none at all, gives false.
		boolean trustAllCertificates = Objects.equals(credentialUrl.getFragment(), TRUST_ALL_CERTIFICATES_FRAGMENT);

		URI simpleUrl = UriUtils.stripFragment(UriUtils.stripUserInfo(credentialUrl));

		return new CredentialsUrl(simpleUrl, username, password, trustAllCertificates);
	}

	/**
	 * Converts the {@code credentialsUrl} into an {@code authenticationInfo} that does not use a proxy.
	 */
	public static AuthenticationInfo toAuthenticationInfoWithoutProxy(CredentialsUrl credentialsUrl) {
		return AuthenticationInfo.createWithoutProxy(credentialsUrl.getUsername(), credentialsUrl.getPassword(),
				credentialsUrl.isTrustAllCertificates());
	}

	/**
	 * Converts the {@code credentialsUrl} into an {@code authenticationInfo}.
	 */
	public static AuthenticationInfo toAuthenticationInfoWithProxy(CredentialsUrl credentialsUrl,
			@Nullable URI proxyServerUrl, @Nullable String proxyAuthHeader) {
		return AuthenticationInfo.create(credentialsUrl.getUsername(), credentialsUrl.getPassword(),
				credentialsUrl.isTrustAllCertificates(), proxyServerUrl, proxyAuthHeader);
	}

	public static String serialize(CredentialsUrl credentialsUrl) {
		URI url = credentialsUrl.getUrl();
		// Form encoding turns a space into '+' and ':' into "%3A", so an embedded colon cannot
		// move the separator, and urlDecode restores both values on deserialize.
		String rawUserInfo = urlEncode(credentialsUrl.getUsername()) + ':' + urlEncode(credentialsUrl.getPassword());
		// A null fragment means no fragment is appended, so the URL parses back with the flag
		// false.
		String rawFragment = credentialsUrl.isTrustAllCertificates() ? TRUST_ALL_CERTIFICATES_FRAGMENT : null;
		// The result is rebuilt from the stored URL's scheme, host, port, raw path and raw query,
		// with the new user-info and fragment added.
		return UriUtils.assemble(url.getScheme(), rawUserInfo, url.getHost(), url.getPort(), url.getRawPath(),
				url.getRawQuery(), rawFragment).toString();
	}

	private static String urlEncode(String unencoded) {
		return URLEncoder.encode(unencoded, StandardCharsets.UTF_8);
	}

	private static String urlDecode(String encoded) {
		return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
	}

}
