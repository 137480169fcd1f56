/*
 * Fetches server-wide limits for pre-commit analysis: a file count and a file size in bytes. V67,
 * the single implementation, sends a GET to pre-commit/server-limits, which needs no project ID.
 * It parses the JSON and copies the two values into an IdePreCommitServerLimits.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.dto.PreCommitServerLimits56Dto;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Returns a set of constant limits the server uses for pre-commit analysis.
 */
public sealed interface IGetPreCommitServerLimitsServiceCall extends IServiceCall
		permits IGetPreCommitServerLimitsServiceCall.V67 {

	IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase;

	static Map<MelnevoVersion, Supplier<IGetPreCommitServerLimitsServiceCall>> suppliers(
			OkHttpClient client,
			URI serverUrl
	) {
		return Map.of(
				new MelnevoVersion(6, 7),
				(Supplier<IGetPreCommitServerLimitsServiceCall>) () -> new V67(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase implements IGetPreCommitServerLimitsServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase {
			// addPathSegments splits the text into the two segments pre-commit and server-limits.
			HttpUrl url = api("v6.7").addPathSegments("pre-commit/server-limits").build();

			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			// No status is named in the call to execute here, so unlike the project calls there is
			// no 404 branch to handle. The response is closed when the block ends.
			try (Response response = execute(request)) {
				PreCommitServerLimits56Dto dto = parseJsonResponse(response, PreCommitServerLimits56Dto.class);
				return new IdePreCommitServerLimits(dto.fileCountLimit(), dto.fileSizeLimitInBytes());
			}
		}
	}

}
