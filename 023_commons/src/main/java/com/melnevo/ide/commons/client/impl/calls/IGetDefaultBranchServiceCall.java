/*
 * Fetches the name of a project's default branch. V67, the only implementation suppliers offers,
 * sends a GET to the project's default-branch endpoint asking for plain text. It maps a 404 to
 * ProjectNotFoundException and returns the response body as the branch name.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Returns the default branch for the given project.
 */
public sealed interface IGetDefaultBranchServiceCall extends IServiceCall
		permits IGetDefaultBranchServiceCall.V67 {

	String getDefaultBranch(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetDefaultBranchServiceCall>> suppliers(
			OkHttpClient client,
			URI serverUrl
	) {
		return Map.of(
				new MelnevoVersion(6, 7),
				(Supplier<IGetDefaultBranchServiceCall>) () -> new V67(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase implements IGetDefaultBranchServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public String getDefaultBranch(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = api("v6.7").addPathSegments("projects")
					.addPathSegment(publicProjectId)
					.addPathSegments("default-branch")
					.build();

			// TEXT_PLAIN as the accepted type goes with parsePlainTextResponse below, which reads
			// the body as text instead of parsing JSON.
			Request request = httpGetRequest(url, TEXT_PLAIN).build();
			// Naming 404 in the call to execute lets it be checked here and reported as
			// ProjectNotFoundException.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}

				return parsePlainTextResponse(response);
			}
		}
	}

}
