/*
 * Lists a server's projects through the 7.1 REST endpoint and otherwise reuses the 6.7 client it
 * extends, including its Retrofit client, error handling and null checks. The static factory first
 * fetches the service API info, then passes it to the constructor with the testing license-check
 * flag set to false. getProjects requests the project list, treats a 404 as an empty result, and
 * merges the public IDs of all projects into one set.
 */
package com.melnevo.ide.commons.client.impl.v71;

import com.google.common.collect.ImmutableList;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.v67.Melnevo67IdeServiceClient;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.version.Version;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;

/**
 * Service client for the Melnevo 7.1 API, which lists projects by their public IDs.
 */
public class Melnevo71IdeServiceClient extends Melnevo67IdeServiceClient {

	/**
	 * Returned by getUsedApiVersion so that inherited code sees this client as speaking API 7.1.
	 */
	private static final Version VERSION_7_1 = new Version(7, 1);

	/**
	 * Fetches the service API info with the same URL, credentials and user agents before the
	 * client exists, so a network failure here surfaces before construction.
	 */
	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws NetworkExceptionBase {
		return new Melnevo71IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				getServiceApiInfo(serverUrl, authenticationInfo, userAgents), false);
	}

	protected Melnevo71IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo,
			boolean disableLicenseCheckForTesting) throws NetworkExceptionBase {
		super(serverUrl, authenticationInfo, userAgents, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_7_1;
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		Response<List<ProjectInfo71Dto>> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit71MelnevoApi.class, IRetrofit71MelnevoApi::getProjects);
		if (!response.isSuccessful()) {
			// Any other unsuccessful status code is handed to the inherited error handler along
			// with the server URL.
			if (response.code() == 404) {
				// A 404 is treated as no projects
				return Collections.emptySet();
			} else {
				throwExceptionForErrorCode(response, serverUrl);
			}
		}
		List<ProjectInfo71Dto> projectInfos = ensureNotNull(response.body());
		// Flattens each project's public IDs into one unordered set, so an ID shared by several
		// projects appears once; for example, [a, b] and [b, c] give {a, b, c}.
		return projectInfos.stream().map(projectInfo -> projectInfo.publicIds).flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	private interface IRetrofit71MelnevoApi {

		/**
		 * The relative path has no leading slash, so Retrofit resolves it against the client's
		 * base URL.
		 */
		@GET("api/v7.1/projects")
		Call<List<ProjectInfo71Dto>> getProjects();
	}
}
