package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Immutable value object containing the necessary information to refer to an arbitrary check of an arbitrary Melnevo
 * server.
 */
@SuppressWarnings("AutoValueImmutableFields")
public final class IdeCheckDescription {

	private final String checkName;
	private final String description;
	private final URI serverUri;

	/** Standard constructor. */
	public IdeCheckDescription(String checkName, String description, URI serverUri) {
		this.checkName = Objects.requireNonNull(checkName);
		this.description = Objects.requireNonNull(description);
		this.serverUri = Objects.requireNonNull(serverUri);
	}

	/**
	 * Returns the ID which is a tuple of the associated {@link #serverUri} and {@link #checkName}. The format is:
	 * {@code <serverUri>#<checkName>}
	 */
	public String getId() {
		return getId(serverUri, checkName);
	}

	/**
	 * Same as {@link #getId()}, but for a given {@link Finding}.
	 */
	public static String getId(URI serverUri, Finding finding) {
		// The finding's type ID serves as the check name, so a finding and its check description
		// share an ID when both use the same server URI.
		return getId(serverUri, finding.getTypeId());
	}

	private static String getId(URI serverUri, String checkName) {
		// For example, check "Long Method" on server URI u gives u + "#Long Method". Nothing is
		// escaped, so a '#' in the check name is kept as is.
		return serverUri + "#" + checkName;
	}

	/** The user-visible name of the check. */
	public String getCheckName() {
		return checkName;
	}

	/** A user-readable description of the check. */
	public String getDescription() {
		return description;
	}

	/** URI of the Melnevo server that provides the check. */
	public URI getServerUri() {
		return serverUri;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		IdeCheckDescription that = (IdeCheckDescription) other;
		// Equality also compares the description, which the ID leaves out. Two objects with the
		// same ID can therefore be unequal.
		return Objects.equals(checkName, that.checkName) && Objects.equals(description, that.description)
				&& Objects.equals(serverUri, that.serverUri);
	}

	@Override
	public int hashCode() {
		return Objects.hash(checkName, description, serverUri);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
