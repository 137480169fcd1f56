/*
 * Extends the 6.7 client so that it reports API version 7.1.0 and reads the project list from the
 * 7.1 projects endpoint. getProjects sends the request through the request method it calls,
 * passing the private Retrofit interface below as the API type. A 404 answer becomes an empty set,
 * and any other failed status is passed to throwExceptionForErrorCode. Otherwise the public ids of
 * all returned projects are flattened into one set.
 */
package com.melnevo.ide.commons.client.impl.v71;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.v67.Melnevo67IdeServiceClient;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;

import java.net.HttpURLConnection;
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
 * The client to communicate with the Melnevo API via retrofit.
 */
public class Melnevo71IdeServiceClient extends Melnevo67IdeServiceClient {

	public static final MelnevoVersion VERSION = new MelnevoVersion(7, 1, 0);

	public Melnevo71IdeServiceClient(MelnevoConnectionDetails connectionDetails, ImmutableList<String> userAgents,
									   boolean keepAcceptHeader,
									   boolean disableLicenseCheckForTesting) {
		super(connectionDetails, userAgents, keepAcceptHeader, disableLicenseCheckForTesting);
	}

	@Override
	public MelnevoVersion getUsedApiVersion() {
		return VERSION;
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		Response<List<ProjectInfo71Dto>> response = request(IRetrofit71MelnevoApi.class,
				IRetrofit71MelnevoApi::getProjects);
		if (!response.isSuccessful()) {
			// A 404 gives callers an empty set rather than an error, so a server without this
			// endpoint looks like one with no projects.
			if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
				return Collections.emptySet();
			}
			throwExceptionForErrorCode(response, getServerUrl());
		}
		List<ProjectInfo71Dto> projectInfos = ensureNotNull(response.body());
		// A project can carry several public ids, and they are merged into one set, so an id
		// shared by two projects appears once; for example, [a, b] and [b, c] give {a, b, c}.
		return projectInfos.stream().map(ProjectInfo71Dto::publicIds)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	private interface IRetrofit71MelnevoApi {

		@GET("api/v7.1/projects")
		@Headers("Accept: application/json")
		Call<List<ProjectInfo71Dto>> getProjects();
	}
}
