package com.melnevo.ide.commons.client.impl.v71;

import com.google.common.collect.ImmutableList;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.impl.v67.Melnevo67IdeServiceClient;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.version.Version;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;

/** Provides methods to call Melnevo code analysis web services from the IDE. */
public class Melnevo71IdeServiceClient extends Melnevo67IdeServiceClient {

	/**
	 * API version this client reports; it matches the api/v7.1 path used below.
	 */
	private static final Version VERSION_7_1 = new Version(7, 1);

	/**
	 * Create and prepare a client that can be used to call the Melnevo
	 * service APIs.
	 * 
	 * @param serverUrl          The URL of the Melnevo instance.
	 * @param authenticationInfo The authentication to use.
	 * @return The prepared client.
	 */
	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws ServiceCallException {
		return new Melnevo71IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				getServiceApiInfo(serverUrl, authenticationInfo, userAgents), false);
	}

	/** Creates the client with already retrieved service API info. */
	protected Melnevo71IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo, boolean disableLicenseCheckForTesting)
			throws ServiceCallException {
		super(serverUrl, authenticationInfo, userAgents, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_7_1;
	}

	@Override
	public Set<String> getProjects() throws ServiceCallException {
		Response<List<ProjectInfo71Dto>> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit71MelnevoApi.class, IRetrofit71MelnevoApi::getProjects);
		if (!response.isSuccessful()) {
			// A 404 is treated as "no projects" and gives an empty set instead of an exception.
			if (response.code() == 404) {
				return Collections.emptySet();
			}
			throw new ServiceCallException(RestClientUtils.getRequestUri(response), response.message(), response.code(),
					RestClientUtils.getErrorBodyAsString(response));
		}
		List<ProjectInfo71Dto> projectInfos = ensureNotNull(response.body());
		// Each project may list several public IDs, and all are flattened into one set, so the
		// result holds IDs, not projects: projects with {a, a2} and {b} give {a, a2, b}. Duplicate
		// IDs collapse.
		return projectInfos.stream()
				.map(projectInfo -> projectInfo.publicIds)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	private interface IRetrofit71MelnevoApi {

		/**
		 * Only the project list uses v7.1; other calls keep the paths inherited from older
		 * clients.
		 */
		@GET("api/v7.1/projects")
		Call<List<ProjectInfo71Dto>> getProjects();

	}

}
