/*
 * Client for the 7.1 service API that reuses the 6.7 client and overrides only the API version and
 * how the project list is fetched. The static create method is the public entry point: it builds
 * the service API info first and passes it to the protected constructor with the testing flag off.
 * getProjects calls the 7.1 projects endpoint through the inherited Retrofit client and flattens
 * the public ids of all returned projects into one set.
 */
package com.melnevo.ide.commons.client.impl.v71;

import com.google.common.collect.ImmutableList;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.v67.Melnevo67IdeServiceClient;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.net.HttpURLConnection;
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
 * IDE service client for Melnevo 7.1. The majority of
 * operations is inherited from Melnevo 6.7. This class only provides support for the new {@link #getProjects()}
 * endpoint.
 */
public class Melnevo71IdeServiceClient extends Melnevo67IdeServiceClient {

	/**
	 * Returned by getUsedApiVersion so the inherited client code sees this client as speaking API
	 * 7.1.
	 */
	private static final Version VERSION_7_1 = new Version(7, 1);

	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws NetworkExceptionBase {
		// getServiceApiInfo is evaluated before the constructor runs, so the finished client
		// always holds that info.
		return new Melnevo71IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				getServiceApiInfo(serverUrl, authenticationInfo, userAgents), false);
	}

	protected Melnevo71IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo, boolean disableLicenseCheckForTesting)
			throws NetworkExceptionBase {
		super(serverUrl, authenticationInfo, userAgents, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_7_1;
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		// Only the Retrofit interface below is used here; the connection setup comes from the
		// inherited getRetrofitClient.
		Response<List<ProjectInfo71Dto>> response = RestClientUtils
				.request(getRetrofitClient(), IRetrofit71MelnevoApi.class,
						IRetrofit71MelnevoApi::getProjects);

		if (!response.isSuccessful()) {
			// A 404 is treated as a server that has no projects, not as an error.
			if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
				// a missing endpoint yields no projects
				return Collections.emptySet();
			} else {
				throwExceptionForErrorCode(response, serverUrl);
			}
		}
		List<ProjectInfo71Dto> projectInfos = ensureNotNull(response.body());
		// Each project can carry several public ids; duplicates across projects collapse, so
		// projects with ids {a, b} and {b} give {a, b}.
		return projectInfos.stream()
				.map(projectInfo -> projectInfo.publicIds)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	private interface IRetrofit71MelnevoApi {

		@GET("api/v7.1/projects")
		Call<List<ProjectInfo71Dto>> getProjects();

	}
}
