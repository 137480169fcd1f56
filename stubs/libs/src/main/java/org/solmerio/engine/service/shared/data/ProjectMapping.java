// Stand-in for the maker's library class org.solmerio.engine.service.shared.data.ProjectMapping (not served by any
// registry): only what this project uses (read from server answers).
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * A server project that matches a local file, with the prefix mapping between them. As XML/JSON:
 * {@code fullFilePath, projectId, from, to}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectMapping {

	/** Uniform path of the matched file in the project. */
	@JsonProperty("fullFilePath")
	public final String fullFilePath;

	/** The matched project. */
	@JsonProperty("projectId")
	public final String projectId;

	/** The local path prefix. */
	@JsonProperty("from")
	public final String from;

	/** The uniform path prefix in the project. */
	@JsonProperty("to")
	public final String to;

	/** Creates a mapping. */
	@JsonCreator
	public ProjectMapping(@JsonProperty("fullFilePath") String fullFilePath,
			@JsonProperty("projectId") String projectId, @JsonProperty("from") String from,
			@JsonProperty("to") String to) {
		this.fullFilePath = fullFilePath;
		this.projectId = projectId;
		this.from = from;
		this.to = to;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("fullFilePath", fullFilePath).add("projectId", projectId)
				.add("from", from).add("to", to).toString();
	}
}
