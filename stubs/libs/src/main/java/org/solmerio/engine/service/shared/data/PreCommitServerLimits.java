// Stand-in for the maker's library class org.solmerio.engine.service.shared.data.PreCommitServerLimits (not served
// by any registry): only the members this project calls.
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/** Limits the server puts on a pre-commit upload. As JSON/XML: {@code fileCountLimit, fileSizeLimitInBytes}. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreCommitServerLimits {

	@JsonProperty("fileCountLimit")
	private final int fileCountLimit;

	@JsonProperty("fileSizeLimitInBytes")
	private final long fileSizeLimitInBytes;

	/** Creates the limits. */
	@JsonCreator
	public PreCommitServerLimits(@JsonProperty("fileCountLimit") int fileCountLimit,
			@JsonProperty("fileSizeLimitInBytes") long fileSizeLimitInBytes) {
		this.fileCountLimit = fileCountLimit;
		this.fileSizeLimitInBytes = fileSizeLimitInBytes;
	}

	/** Returns the maximum number of files in one upload. */
	public int getFileCountLimit() {
		return fileCountLimit;
	}

	/** Returns the maximum size of one uploaded file in bytes. */
	public long getFileSizeLimitInBytes() {
		return fileSizeLimitInBytes;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("fileCountLimit", fileCountLimit)
				.add("fileSizeLimitInBytes", fileSizeLimitInBytes).toString();
	}
}
