package com.melnevo.ide.commons.client.impl.v71;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.v67.Melnevo67IdeServiceClient;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;

/**
 * Melnevo service client for Melnevo version 7.1.0. Compared to its superclass, it enhances the
 * {@link IIdeServiceClient#getProjects()}, so that it return a set of publicIds instead of a single public id.
 */
public class Melnevo71IdeServiceClient extends Melnevo67IdeServiceClient {

	/** The Melnevo version of this client. */
	private static final MelnevoVersion VERSION_7_1 = new MelnevoVersion(7, 1, 0);

	/** Creator method. */
	public static IIdeServiceClient create(MelnevoConnectionDetails connectionDetails, ImmutableList<String> userAgents)
			throws NetworkExceptionBase {
		// The supported API range is fetched from the server once, before construction, and then
		// passed to the constructor.
		MelnevoVersionRange serverSupportedApiVersions = queryServerSupportedApiVersions(connectionDetails, userAgents);
		return new Melnevo71IdeServiceClient(connectionDetails, userAgents, serverSupportedApiVersions, false);
	}

	/**
	 * Constructor for creation the connection class for this connector. It must not be called directly, but via the
	 * static {@link Melnevo71IdeServiceClient#create} method. This method should also not be overridden, and subclasses
	 * must define their own static factory method.
	 */
	protected Melnevo71IdeServiceClient(MelnevoConnectionDetails connectionDetails, ImmutableList<String> userAgents,
			MelnevoVersionRange serverSupportedApiVersions, boolean disableLicenseCheckForTesting) throws NetworkExceptionBase {
		super(connectionDetails, userAgents, serverSupportedApiVersions, disableLicenseCheckForTesting);
	}

	@Override
	protected MelnevoVersion getUsedApiVersion() {
		return VERSION_7_1;
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		// A 404 is treated as a server without projects and yields an empty set; any other failure
		// status is passed to throwExceptionForErrorCode.
		Response<List<ProjectInfo71Dto>> response = this.request(IRetrofit71MelnevoApi.class,
				IRetrofit71MelnevoApi::getProjects);
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return Collections.emptySet();
			} else {
				throwExceptionForErrorCode(response, getServerUrl());
			}
		}
		// A successful response must still carry a body. Every public id of every project is
		// collected, so a project with several ids contributes all of them, and ids repeated
		// across projects appear only once in the set.
		List<ProjectInfo71Dto> projectInfos = ensureNotNull(response.body());
		return projectInfos
				.stream()
				.map(projectInfo -> projectInfo.publicIds)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	/** Interface for Melnevo REST API. */
	private interface IRetrofit71MelnevoApi {

		/** Access the {@code /projects} API end point. */
		@GET("api/v7.1/projects")
		@Headers("Accept: application/json")
		Call<List<ProjectInfo71Dto>> getProjects();
	}

}
