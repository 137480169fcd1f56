/*
 * Extends ServerDetails with a symbolic name and a certificate-trust flag, and reads and writes
 * lists of them as XML through a private wrapper class. Serialization writes the details list with
 * no wrapping element. Deserialization accepts either that layout or an older one wrapped in an
 * element named a, and prefers the older list when it is present. Identity is the symbolic name
 * alone, so equals, hashCode and toString all ignore URL and credentials.
 */
package com.melnevo.ide.commons.servers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.client.ServerDetails;

/**
 * {@link ServerDetails} plus a symbolic name.
 */
public class NamedServerDetails extends ServerDetails {

	/**
	 * XML root wrapper: details holds each server as a repeated element with no wrapping element,
	 * while legacyDetails reads the older wrapped layout.
	 */
	@XmlRootElement
	private static class NamedServerList {

		@XmlElement
		@JacksonXmlElementWrapper(useWrapping = false)
		private List<NamedServerDetails> details;

		@XmlElementWrapper(name = "a")
		private List<NamedServerDetails> legacyDetails;

		/** Default constructor for deserialization. */
		@JsonCreator
		public NamedServerList() {
			this.details = new ArrayList<>();
		}

		private NamedServerList(
				List<NamedServerDetails> serverDetails) {
			this.details = serverDetails;
		}

		/** Legacy access due to change of XML format */
		public List<NamedServerDetails> getDetails() {
			// legacyDetails is only filled when the parsed XML contained the a wrapper, so a
			// non-null value marks the old format.
			if (legacyDetails != null) {
				return legacyDetails;
			}
			return details;
		}
	}

	private final String symbolicName;

	private final boolean trustAllCertificates;

	public NamedServerDetails(String symbolicName, String url, String username, String password) {
		this(symbolicName, url, username, password, false);
	}

	public NamedServerDetails(String symbolicName, String url, String username, String password,
							  boolean trustAllCertificates) {
		super(url, username, password);
		this.symbolicName = symbolicName;
		this.trustAllCertificates = trustAllCertificates;
	}

	/**
	 * Jackson uses this constructor when reading XML, mapping each named property, and only this
	 * constructor passes timeoutSeconds to the superclass.
	 */
	@JsonCreator
	public NamedServerDetails(@JsonProperty("symbolicName") String symbolicName, @JsonProperty("url") String url,
							  @JsonProperty("username") String username, @JsonProperty("password") String password,
							  @JsonProperty("timeoutSeconds") int timeoutSeconds,
							  @JsonProperty("trustAllCertificates") boolean trustAllCertificates) {
		super(url, username, password, timeoutSeconds);
		this.symbolicName = symbolicName;
		this.trustAllCertificates = trustAllCertificates;
	}

	/** Returns the symbolic name. */
	public String getSymbolicName() {
		return symbolicName;
	}

	/** {@inheritDoc} */
	@Override
	public NamedServerDetails withTimeOut(int timeOutSeconds) {
		// Builds a new instance instead of changing this one, and carries the symbolic name and
		// trust flag so the result keeps the subclass type.
		return new NamedServerDetails(getSymbolicName(), getUrl(), getUsername(), getPassword(), timeOutSeconds,
				isTrustAllCertificates());
	}

	/** Default toString implementation. Returns the symbolic name only. */
	@Override
	public String toString() {
		return symbolicName;
	}

	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	@Override
	public boolean equals(Object o) {
		// Two entries with the same symbolic name but different URLs or credentials compare equal,
		// which matches hashCode below.
		if (o instanceof NamedServerDetails) {
			return ((NamedServerDetails) o).getSymbolicName().equals(symbolicName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return symbolicName.hashCode();
	}

	/** Serializes the given server details to XML. */
	public static String serialize(List<NamedServerDetails> serverDetails) {
		return XmlSerializationUtils.serializeToXML(new NamedServerList(serverDetails));
	}

	/** Deserializes the given XML string to {@link NamedServerDetails}. */
	public static List<NamedServerDetails> deserialize(String serversXml) throws IOException {
		// Returns whichever list getDetails selects from the parsed wrapper.
		return XmlSerializationUtils.deserializeFromXML(serversXml, NamedServerList.class).getDetails();
	}

	public AuthenticationInfo asAuthenticationInfo() {
		return new AuthenticationInfo(getUsername(), getPassword(), isTrustAllCertificates());
	}

}
