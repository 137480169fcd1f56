/*
 * Describes one check type by its name, its description text and the server that defines it, and
 * builds the key that identifies the check across connections. The instance getId and the static
 * getId for a finding both build the key as the server URI, then "#", then the name. A finding and
 * the description of its check therefore get the same key when the finding's type ID equals the
 * check name. All three fields are required, and a null value throws NullPointerException.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

public final class IdeCheckDescription {

	private final String checkName;
	private final String description;
	private final URI serverUri;

	public IdeCheckDescription(String checkName, String description, URI serverUri) {
		this.checkName = Objects.requireNonNull(checkName);
		this.description = Objects.requireNonNull(description);
		this.serverUri = Objects.requireNonNull(serverUri);
	}

	/** Returns the globally unique ID (across all connections) of this finding type. */
	public String getId() {
		return getId(serverUri, checkName);
	}

	/**
	 * Calculates a key that uniquely identifies the given {@link IdeFinding}'s typeId across all
	 * connections.
	 */
	public static String getId(URI serverUri, IdeFinding finding) {
		return getId(serverUri, finding.getTypeId());
	}

	private static String getId(URI serverUri, String checkName) {
		// Relies on the URI's string form, so two URIs that name the same server but differ in
		// spelling produce different keys.
		return serverUri + "#" + checkName;
	}

	public String getCheckName() {
		return this.checkName;
	}

	public String getDescription() {
		return this.description;
	}

	public URI getServerUri() {
		return this.serverUri;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if ((other == null) || (getClass() != other.getClass())) {
			return false;
		}
		var that = (IdeCheckDescription) other;
		// The description text also takes part in equality, so two instances with the same ID but
		// different text are not equal.
		return Objects.equals(this.checkName, that.checkName)
				&& Objects.equals(this.description, that.description)
				&& Objects.equals(this.serverUri, that.serverUri);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.checkName, this.description, this.serverUri);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
