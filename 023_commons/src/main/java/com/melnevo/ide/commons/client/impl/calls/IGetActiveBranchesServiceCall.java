/*
 * Fetches the names of a project's live branches from the server. V67, the only implementation
 * suppliers offers, sends a GET to the project's branches endpoint and reports a 404 as
 * ProjectNotFoundException. It returns the liveBranches of the parsed JSON as a set.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.BranchesInfo65Dto;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Returns a list of active (i.e. analyzed) branches on Melnevo.
 */
public sealed interface IGetActiveBranchesServiceCall extends IServiceCall
		permits IGetActiveBranchesServiceCall.V67 {

	Set<String> getActiveBranches(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetActiveBranchesServiceCall>> suppliers(
			OkHttpClient client,
			URI serverUrl
	) {
		return Map.of(
				new MelnevoVersion(6, 7),
				(Supplier<IGetActiveBranchesServiceCall>) () -> new V67(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase implements IGetActiveBranchesServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public Set<String> getActiveBranches(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = api("v6.7").addPathSegments("projects")
					.addPathSegment(publicProjectId)
					.addPathSegments("branches")
					.build();

			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			// The 404 is named in the call to execute so it can be checked here and turned into
			// ProjectNotFoundException.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}

				BranchesInfo65Dto dto = parseJsonResponse(response, BranchesInfo65Dto.class);
				// Set.copyOf drops duplicate names and gives an unmodifiable set with no fixed
				// order. It throws NullPointerException if the list or any name in it is null.
				return Set.copyOf(dto.liveBranches());
			}
		}
	}

}
