package com.melnevo.ide.commons.servers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.melnevo.commons.service.XmlSerializationUtils;
import com.melnevo.commons.service.client.ServerDetails;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Connection details of a server with a symbolic name. */
public class NamedServerDetails extends ServerDetails {

	/** Human readable name of the server, for example for use in a menu. */
	private final String symbolicName;

	/** Whether all certificates should be trusted. */
	private final boolean trustAllCertificates;

	/**
	 * Wrapper class for a list of server details. Required since we cannot serialize the list directly due to the need
	 * for a root element.
	 */
	@XmlRootElement
	private static class NamedServerList {

		/**
		 * Without wrapping, each entry is written as a repeated element directly under the root.
		 */
		@XmlElement
		@JacksonXmlElementWrapper(useWrapping = false)
		private List<NamedServerDetails> details = new ArrayList<>();

		/**
		 * Entries inside an "a" wrapper element are read into this field; it stays null when that
		 * element is absent.
		 */
		@XmlElementWrapper(name = "a")
		private List<NamedServerDetails> legacyDetails;

		@JsonCreator
		public NamedServerList() {

		}

		private NamedServerList(List<NamedServerDetails> serverDetails) {
			// The given list is stored as is, not copied.
			details = serverDetails;
		}

		/**
		 * A non-null legacy list wins, even if details was also filled.
		 */
		public List<NamedServerDetails> getDetails() {
			if (legacyDetails != null) {
				return legacyDetails;
			}
			return details;
		}
	}

	/** Create a new instance. */
	public NamedServerDetails(String symbolicName, String url, String username, String password) {
		// Certificates are not trusted unless requested.
		this(symbolicName, url, username, password, false);
	}

	/** Create a new instance. */
	public NamedServerDetails(String symbolicName, String url, String username, String password,
							  boolean trustAllCertificates) {
		super(url, username, password);
		this.symbolicName = symbolicName;
		this.trustAllCertificates = trustAllCertificates;
	}

	@JsonCreator
	public NamedServerDetails(@JsonProperty("symbolicName") String symbolicName,
							  @JsonProperty("url") String url, @JsonProperty("username") String username,
							  @JsonProperty("password") String password, @JsonProperty("timeoutSeconds") int timeoutSeconds,
							  @JsonProperty("trustAllCertificates") boolean trustAllCertificates) {
		super(url, username, password, timeoutSeconds);
		this.symbolicName = symbolicName;
		this.trustAllCertificates = trustAllCertificates;
	}

	/**
	 * @see #symbolicName
	 */
	public String getSymbolicName() {
		return symbolicName;
	}

	@Override
	public NamedServerDetails withTimeOut(int timeOutSeconds) {
		// All fields are passed on so the symbolic name and certificate flag survive the timeout
		// change.
		return new NamedServerDetails(getSymbolicName(), getUrl(), getUsername(), getPassword(), timeOutSeconds,
				isTrustAllCertificates());
	}

	@Override
	public String toString() {
		// Only the symbolic name is returned; URL and credentials are not part of the text.
		return symbolicName;
	}

	/**
	 * @return Whether all certificates should be trusted.
	 */
	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof NamedServerDetails) {
			// Equality uses only the symbolic name: entries with the same name but different URL
			// or credentials are equal. A null symbolic name throws here.
			return ((NamedServerDetails) o).getSymbolicName().equals(symbolicName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same field equals compares, so equal entries share a hash code.
		return symbolicName.hashCode();
	}

	/**
	 * Serializes the given list of details to XML.
	 */
	public static String serialize(List<NamedServerDetails> serverDetails) {
		return XmlSerializationUtils.serializeToXML(new NamedServerList(serverDetails));
	}

	/**
	 * Deserializes the given XML to a list of server details.
	 */
	public static List<NamedServerDetails> deserialize(String serversXml) throws IOException {
		return XmlSerializationUtils.deserializeFromXML(serversXml, NamedServerList.class).getDetails();
	}

	public AuthenticationInfo asAuthenticationInfo() {
		return new AuthenticationInfo(getUsername(), getPassword(), isTrustAllCertificates());
	}
}
