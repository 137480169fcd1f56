/*
 * Asks the server which project prefix belongs to each of a list of paths on a branch, and returns
 * the prefixed paths. suppliers offers one implementation, V67, keyed by MelnevoVersion 6.7. V67
 * posts the paths as JSON to the project's auto-prefix-mappings endpoint, reports a 404 as
 * ProjectNotFoundException, and maps each returned record to its full file path.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.ProjectMapping57Dto;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Returns an assignment of file paths to Melnevo projects, calculated server-side.
 */
public sealed interface ICalculateProjectMappingsServiceCall extends IServiceCall
		permits ICalculateProjectMappingsServiceCall.V67 {

	/**
	 * Assigns the given paths to their respective Melnevo projects in the given branch.
	 *
	 * @return the input paths, with Melnevo project prefixes prepended to each path
	 */
	List<String> calculateProjectMappings(String publicProjectId, List<String> paths, String branchName) throws NetworkExceptionBase, ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<ICalculateProjectMappingsServiceCall>> suppliers(
			OkHttpClient client,
			URI serverUrl
	) {
		// Map.of gives an unmodifiable map, and the supplier builds V67 only when a caller asks
		// for it.
		return Map.of(
				new MelnevoVersion(6, 7),
				(Supplier<ICalculateProjectMappingsServiceCall>) () -> new V67(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase implements ICalculateProjectMappingsServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public List<String> calculateProjectMappings(String publicProjectId, List<String> paths, String branchName) throws NetworkExceptionBase, ProjectNotFoundException {
			// addPathSegment keeps publicProjectId as one encoded segment even if it holds a
			// slash, and a null branchName leaves a bare "branch" parameter.
			HttpUrl url = api("v6.7").addPathSegments("projects")
					.addPathSegment(publicProjectId)
					.addPathSegments("auto-prefix-mappings")
					.addQueryParameter("branch", branchName)
					.build();

			Request request = httpPostRequest(url, jsonRequestBody(paths), APPLICATION_JSON).build();
			// Naming 404 in the call to execute lets that status be handled just below; the
			// response is closed when the block ends.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}

				ProjectMapping57Dto[] dto = parseJsonResponse(response, ProjectMapping57Dto[].class);
				// The result keeps the server's order and length, not necessarily the input's, and
				// Stream.toList makes it unmodifiable.
				return Arrays.stream(dto).map(ProjectMapping57Dto::fullFilePath).toList();
			}
		}
	}

}
