/*
 * Reads the limits the server puts on pre-commit analysis, a file count and a per-file size in
 * bytes, from the v6.7 API. suppliers keys a factory for the single implementation by version 6.7.
 * That implementation sends a GET, parses the JSON into a DTO and copies both fields into the
 * IDE-side limits object, closing the response afterwards.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.dto.PreCommitServerLimits56Dto;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Retrieves the server's pre-commit analysis limits.
 */
public sealed interface IGetPreCommitServerLimitsServiceCall extends IServiceCall
		permits IGetPreCommitServerLimitsServiceCall.V67 {

	static Map<MelnevoVersion, Supplier<IGetPreCommitServerLimitsServiceCall>> suppliers(OkHttpClient okHttpClient,
			URI serverUrl) {
		return Map.of(
			new MelnevoVersion(6, 7), () -> new V67(okHttpClient, serverUrl)
		);
	}

	IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase;

	/** Implementation for Melnevo v6.7+. */
	final class V67 extends OkHttpServiceCallBase implements IGetPreCommitServerLimitsServiceCall {
		private V67(OkHttpClient okHttpClient, URI serverUrl) {
			super(okHttpClient, serverUrl);
		}

		@Override
		@SneakyThrows
		public IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase {
			// No project ID is part of the path, so the request asks for server-wide limits rather
			// than per-project ones.
			HttpUrl url = api("v6.7").addPathSegments("pre-commit/server-limits").build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();

			// Unlike the project-specific calls, no extra status is passed to execute, so a 404
			// gets no special handling here.
			try (Response response = execute(request)) {
				PreCommitServerLimits56Dto dto = parseJsonResponse(response, PreCommitServerLimits56Dto.class);
				return new IdePreCommitServerLimits(dto.fileCountLimit(), dto.fileSizeLimitInBytes());
			}
		}
	}
}
