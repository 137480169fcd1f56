package com.melnevo.ide.commons.client.impl.v71;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.v67.Melnevo67IdeServiceClient;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.util.MelnevoVersion;
import com.melnevo.ide.commons.util.MelnevoVersionRange;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;

/**
 * Encapsulates client functions for Melnevo API version 7.1.
 */
@SuppressWarnings({ "jol:EPkg", "jol:EClassProtected" })
// EPkg: Want to keep visibility of methods but prevent direct usage
// EClassProtected: We do not want to allow direct subclassing
public class Melnevo71IdeServiceClient extends Melnevo67IdeServiceClient {

	private static final MelnevoVersion VERSION_7_1 = new MelnevoVersion(7, 1, 0);

	/**
	 * Creates a new client and establishes the connection to the given Melnevo server. Verifies the server
	 * version/license/user credentials.
	 */
	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws NetworkExceptionBase {
		// Passing false keeps the license check active for clients made through this factory.
		return new Melnevo71IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				queryServerSupportedApiVersions(serverUrl, authenticationInfo, userAgents),
				/* disable license check */false);
	}

	/**
	 * Creates a client for the given server and its supported API versions.
	 */
	protected Melnevo71IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, MelnevoVersionRange serverSupportedApiVersions,
			boolean disableLicenseCheckForTesting) throws NetworkExceptionBase {
		super(serverUrl, authenticationInfo, userAgents, serverSupportedApiVersions, disableLicenseCheckForTesting);
	}

	@Override
	protected MelnevoVersion getUsedApiVersion() {
		return VERSION_7_1;
	}

	/**
	 * Retrofit interface for the "getProjects" endpoint for Melnevo 7.1.
	 */
	private interface IRetrofit71MelnevoApi {
		/**
		 * The path is relative, so it resolves against the configured server URL.
		 */
		@GET("api/v7.1/projects")
		Call<List<ProjectInfo71Dto>> getProjects();
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		Response<List<ProjectInfo71Dto>> response = request(IRetrofit71MelnevoApi.class,
				IRetrofit71MelnevoApi::getProjects);
		if (!response.isSuccessful()) {
			// A 404 from the project listing is read as "no projects" and yields an empty set
			// rather than an exception.
			if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
				return Collections.emptySet();
			}
			// Every other unsuccessful status code goes to the shared error handling for this
			// server.
			throwExceptionForErrorCode(response, serverUrl);
		}

		List<ProjectInfo71Dto> projectInfos = ensureNotNull(response.body());

		// Only the public IDs are collected, never the technical name; the set merges duplicates,
		// so projects with IDs [a, b] and [b] give {a, b}.
		return projectInfos.stream().map(projectInfo -> projectInfo.publicIds).flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}
}
