/*
 * Holds two limits of the pre-commit endpoint as the server reports them: a file count and a file
 * size in bytes, bound by the JSON keys below.
 */
package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Limitations of the current ES pre-commit endpoint. */
public record PreCommitServerLimits67Dto(
		@JsonProperty(FILE_COUNT_LIMIT_PROPERTY) int fileCountLimit,
		@JsonProperty(FILE_SIZE_LIMIT_PROPERTY) int fileSizeLimitInBytes) {

	private static final String FILE_COUNT_LIMIT_PROPERTY = "fileCountLimit";
	private static final String FILE_SIZE_LIMIT_PROPERTY = "fileSizeLimitInBytes";
}
