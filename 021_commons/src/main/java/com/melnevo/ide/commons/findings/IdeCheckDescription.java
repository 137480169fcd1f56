package com.melnevo.ide.commons.findings;

import com.melnevo.commons.lang.ToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Represents a modified variant of a check description intended for including in the IDE integrations.
 */
public final class IdeCheckDescription {

	private final String checkName;

	private final String description;

	private final URI serverUri;

	public IdeCheckDescription(String checkName, String description, URI serverUri) {
		// All three parts are required, because the id and equality are built from them.
		this.checkName = Objects.requireNonNull(checkName);
		this.description = Objects.requireNonNull(description);
		this.serverUri = Objects.requireNonNull(serverUri);
	}

	/**
	 * Builds the same key as getId(URI, Finding) only when the check name equals the finding's
	 * type id. Otherwise stored entries are never found on lookup.
	 */
	public String getId() {
		return getId(serverUri, checkName);
	}

	/**
	 * The check description is cached per server and per finding type id.
	 */
	public static String getId(URI serverUri, Finding finding) {
		return getId(serverUri, finding.getTypeId());
	}

	/**
	 * The check description is cached per server and per finding type id.
	 */
	private static String getId(URI serverUri, String checkName) {
		// A server URI and the type id are joined with "#", for example "<server uri>#<type id>".
		return serverUri + "#" + checkName;
	}

	public String getCheckName() {
		return checkName;
	}

	public String getDescription() {
		return description;
	}

	public URI getServerUri() {
		return serverUri;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || getClass() != other.getClass())
			return false;
		IdeCheckDescription that = (IdeCheckDescription) other;
		// Equality also compares the description, but the id does not. Two unequal objects can
		// therefore share one cache key.
		return Objects.equals(checkName, that.checkName) &&
				Objects.equals(description, that.description) &&
				Objects.equals(serverUri, that.serverUri);
	}

	@Override
	public int hashCode() {
		return Objects.hash(checkName, description, serverUri);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).
				toString();
	}

}
