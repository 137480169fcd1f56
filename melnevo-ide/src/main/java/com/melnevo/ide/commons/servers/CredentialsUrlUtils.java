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

/**
 * Serializes {@link MelnevoServerCredentials} into a single-string <i>credentials URL</i> that can be used to store
 * credentials in a single text field and parsed back.
 */
@SuppressWarnings("ReturnOfNull")
public class CredentialsUrlUtils {

	/** Used to log exceptions. */
	private static final Logger LOGGER = LogManager.getLogger(CredentialsUrlUtils.class);

	/**
	 * Compared exactly, case included; any other fragment, or none, leaves the flag false.
	 */
	private static final String TRUST_ALL_CERTIFICATES_FRAGMENT = "trust-all-certificates";

	public static MelnevoServerCredentials deserialize(String credentialsUrl) {
		try {
			// Wraps the syntax error as IllegalArgumentException, the same exception type the URI
			// overload throws for every URL it rejects.
			return deserialize(new URI(credentialsUrl));
		} catch (URISyntaxException e) {
			LOGGER.catching(e);
			throw new IllegalArgumentException(String.format("Not a valid URL: <%s>", credentialsUrl), e);
		}
	}

	public static MelnevoServerCredentials deserialize(URI credentialsUrl) {
		if (credentialsUrl.isOpaque()) {
			throw new IllegalArgumentException(String.format("Melnevo URL <%s> must not be opaque", credentialsUrl));
		}

		// Relative URIs have no scheme, so this check keeps getScheme below from returning null
		// before equalsIgnoreCase is called on it.
		if (!credentialsUrl.isAbsolute()) {
			throw new IllegalArgumentException(String.format("Melnevo URL <%s> must be absolute", credentialsUrl));
		}

		String urlScheme = credentialsUrl.getScheme();
		if (!urlScheme.equalsIgnoreCase("http") && !urlScheme.equalsIgnoreCase("https")) {
			throw new IllegalArgumentException(String.format("Melnevo URL <%s> must be HTTP(S)", credentialsUrl));
		}

		// Must run before getRawUserInfo, which reads the repaired authority.
		credentialsUrl = fixMissingEncoding(credentialsUrl);

		String rawUserInfo = credentialsUrl.getRawUserInfo();
		if (rawUserInfo == null) {
			throw new IllegalArgumentException(String.format("No 'username:accesskey' given in Melnevo URL <%s>",
					credentialsUrl));
		}

		// Splits at the first colon, so in a:b:c the username is a and the access key is b:c; a
		// colon inside the username has to be encoded.
		int separator = rawUserInfo.indexOf(':');
		if (separator < 0) {
			throw new IllegalArgumentException(String.format("No 'accesskey' given in Melnevo URL <%s>",
					credentialsUrl));
		}

		String username = urlDecode(rawUserInfo.substring(0, separator));
		String accessKey = urlDecode(rawUserInfo.substring(separator + 1));
		boolean trustAllCertificates = Objects.equals(credentialsUrl.getFragment(), TRUST_ALL_CERTIFICATES_FRAGMENT);

		URI simpleUrl = UriUtils.stripFragment(UriUtils.stripUserInfo(credentialsUrl));

		return new MelnevoServerCredentials(simpleUrl, username, accessKey, trustAllCertificates);
	}

	private static URI fixMissingEncoding(URI credentialUrl) {
		String authority = credentialUrl.getAuthority();
		if (authority == null) {
			return credentialUrl;
		}

		// check if more than one @ character is present in URI authority
		long atSignCount = authority.chars().filter(ch -> ch == '@').count();
		if (atSignCount <= 1) {
			return credentialUrl;
		}

		// in this case, fix the URI authority by inserting URL encoding sequences for the username and access key,
		// which are delimited by the last @ sign.
		int lastAtIndex = authority.lastIndexOf('@');
		int lastColonIndex = authority.lastIndexOf(':', lastAtIndex);
		if (lastColonIndex < 0) {
			return credentialUrl;
		}

		String username = authority.substring(0, lastColonIndex);
		String accessKey = authority.substring(lastColonIndex + 1, lastAtIndex);
		String server = authority.substring(lastAtIndex + 1);
		String newRawAuthority = urlEncode(username) + ":" + urlEncode(accessKey) + "@" + server;

		return UriUtils.replaceAuthority(credentialUrl, newRawAuthority);
	}


	public static String serialize(MelnevoServerCredentials credentials) {
		URI serverUrl = credentials.getServerUrl();
		// A missing access key is written as an empty one, and the credential helper is not part
		// of the URL.
		String rawUserInfo = urlEncode(credentials.getUsername()) + ":" + urlEncode(credentials.getAccessKey().orElse(""));
		String rawFragment = credentials.isTrustAllCertificates()
				? TRUST_ALL_CERTIFICATES_FRAGMENT : null;
		return UriUtils.assemble(
				serverUrl.getScheme(),
				rawUserInfo,
				serverUrl.getHost(),
				serverUrl.getPort(),
				serverUrl.getRawPath(),
				serverUrl.getRawQuery(),
				rawFragment
		).toString();
	}

	/**
	 * URLEncoder writes a space as +, which URLDecoder turns back into a space, so a b is written
	 * as a+b and read back as a b.
	 */
	private static String urlEncode(String unencoded) {
		return URLEncoder.encode(unencoded, StandardCharsets.UTF_8);
	}

	private static String urlDecode(String encoded) {
		return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
	}

}
