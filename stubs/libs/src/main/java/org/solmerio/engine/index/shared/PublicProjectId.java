// Stand-in for the maker's library class org.solmerio.engine.index.shared.PublicProjectId (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/** The id or alias by which users address a server project. Written to JSON as a plain string. */
public final class PublicProjectId {

	/** The id. */
	private final String id;

	private PublicProjectId(String id) {
		this.id = id;
	}

	/** Creates the id from its text. */
	@JsonCreator
	public static PublicProjectId of(String id) {
		return new PublicProjectId(Objects.requireNonNull(id, "id"));
	}

	/** Returns the id text. */
	@JsonValue
	@Override
	public String toString() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PublicProjectId that && id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
