package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/** A Check with its name, description and check ID. */
public final class IdeCheckDescription {

	/** The display name of the check. */
	private final String checkName;

	/** A description of this check. */
	private final String description;

	/**
	 * The ID of the check, consisting of the server URI and the finding type
	 * ID, separated by '#'.
	 */
	private final String id;

	/** Creates a new {@link IdeCheckDescription}. */
	public IdeCheckDescription(String checkName, String description, URI serverUri, String typeId) {
		this.checkName = Objects.requireNonNull(checkName);
		this.description = Objects.requireNonNull(description);
		// Null checks run before the concatenation because a null URI or type ID would otherwise
		// appear as the text "null" in the ID. Including the server URI keeps the same type ID
		// from two servers apart.
		this.id = Objects.requireNonNull(serverUri) + "#" + Objects.requireNonNull(typeId);
	}

	/** The ID of the check description of the given finding's type on the given server, as {@link #getId()}. */
	public static String getId(URI serverUri, IdeFinding finding) {
		return serverUri + "#" + finding.getTypeId();
	}

	/** @see #checkName */
	public String getCheckName() {
		return checkName;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		IdeCheckDescription that = (IdeCheckDescription) o;
		// All three fields count, so the same check with a changed description is a different
		// value.
		return Objects.equals(checkName, that.checkName) &&
				Objects.equals(description, that.description) &&
				Objects.equals(id, that.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(checkName, description, id);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
