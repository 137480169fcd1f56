package com.melnevo.ide.commons.servers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.melnevo.ide.commons.util.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Associates a server name with its URL and credentials.
 */
@Deprecated
public class NamedServerDetails {

	/** The default timeout for connections to servers in seconds. */
	private static final int DEFAULT_TIMEOUT_SECONDS = 10;

	@JacksonXmlRootElement
	private static class NamedServerList {

		/**
		 * Entries sit directly under the root element, with no wrapping element.
		 */
		@JacksonXmlElementWrapper(useWrapping = false)
		private List<NamedServerDetails> details = new ArrayList<>();

		@JacksonXmlElementWrapper(localName = "a")
		private List<NamedServerDetails> legacyDetails;

		@JsonCreator
		public NamedServerList() {
			// needed by Jackson
		}

		/**
		 * Keeps the given list itself, without copying it.
		 */
		private NamedServerList(List<NamedServerDetails> serverDetails) {
			this.details = serverDetails;
		}

		public List<NamedServerDetails> getDetails() {
			// A non-null legacy list wins even when it is empty, so entries read from the wrapped
			// "a" element replace the unwrapped ones.
			if (legacyDetails != null) {
				return legacyDetails;
			}
			return details;
		}
	}

	/** Arbitrary name given to a server when persisting it */
	private final String symbolicName;

	/** The base URL of the server */
	private final String url;

	/** The username to authenticate at the server */
	private final String username;

	/** The password to authenticate at the server */
	private final String password;

	/** Should all certificates be trusted? */
	private final boolean trustAllCertificates;

	/** Whether this server is enabled. Handles {@code null} as {@code true}. */
	private final Boolean enabled;

	/** Contains the number of seconds a connection to a server may take at max. */
	private final int timeoutSeconds;

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public NamedServerDetails(String symbolicName, String url, String username, String password) {
		// Defaults: certificates are not trusted blindly, the server is enabled, and the timeout
		// is 10 seconds.
		this(symbolicName, url, username, password, false);
	}

	public NamedServerDetails(String symbolicName, String url, String username, String password,
			boolean trustAllCertificates) {
		this(symbolicName, url, username, password, trustAllCertificates, true);
	}

	public NamedServerDetails(String symbolicName, String url, String username, String password,
			boolean trustAllCertificates, boolean enabled) {
		this(symbolicName, url, username, password, trustAllCertificates, enabled, DEFAULT_TIMEOUT_SECONDS);
	}

	/**
	 * Jackson passes false and 0 for properties absent from the XML. DEFAULT_TIMEOUT_SECONDS and
	 * enabled=true therefore apply only through the shorter constructors.
	 */
	@JsonCreator
	public NamedServerDetails(@JsonProperty("symbolicName") String symbolicName, @JsonProperty("url") String url,
			@JsonProperty("username") String username, @JsonProperty("password") String password,
			@JsonProperty("trustAllCertificates") boolean trustAllCertificates,
			@JsonProperty("enabled") boolean enabled, @JsonProperty("timeoutSeconds") int timeoutSeconds) {
		this.symbolicName = symbolicName;
		this.url = url;
		this.username = username;
		this.password = password;
		this.trustAllCertificates = trustAllCertificates;
		this.enabled = enabled;
		this.timeoutSeconds = timeoutSeconds;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	public boolean isEnabled() {
		if (enabled == null) {
			return true;
		}
		return enabled;
	}

	/**
	 * Copies every other value. A null enabled flag becomes true in the copy.
	 */
	public NamedServerDetails withTimeOut(int timeOutSeconds) {
		return new NamedServerDetails(this.getSymbolicName(), this.getUrl(), this.getUsername(), this.getPassword(),
				this.isTrustAllCertificates(), this.isEnabled(), timeOutSeconds);
	}

	@Override
	public String toString() {
		return symbolicName;
	}

	/**
	 * Equality uses only symbolicName, so entries with the same name but a different URL or
	 * credentials are equal. symbolicName must not be null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NamedServerDetails) {
			return ((NamedServerDetails) o).getSymbolicName().equals(symbolicName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return symbolicName.hashCode();
	}

	/**
	 * Creates an XML representation for the list of servers.
	 */
	public static String serialize(List<NamedServerDetails> serverDetails) {
		try {
			return XmlUtils.serializeToXML(new NamedServerList(serverDetails));
		} catch (IOException e) {
			// Wrapped as unchecked so callers need no handling. deserialize lets IOException
			// propagate instead.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Converts an XML representation back to a list of server details.
	 */
	public static List<NamedServerDetails> deserialize(String serversXml) throws IOException {
		return XmlUtils.deserializeFromXML(serversXml, NamedServerList.class).getDetails();
	}

	/** Creates the authentication info for these server details. */
	public AuthenticationInfo asAuthenticationInfo() {
		return new AuthenticationInfo(getUsername(), getPassword(), isTrustAllCertificates());
	}

}
