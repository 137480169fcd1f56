/*
 * Client for the 6.5 version of the Melnevo IDE service API. It extends the 6.0 client, reports
 * version 6.5, and overrides three lookups: active branches, default branch and a finding's check
 * description. Each lookup builds a proxy of the private Retrofit interface on the inherited
 * Retrofit client through RestClientUtils.request, then turns the HTTP response into a result. For
 * branches and default branch, a 404 becomes an empty or null result, and any other failure
 * becomes a ServiceCallException. The static create method asks the server for its service API
 * info before it builds the client.
 */
package com.melnevo.ide.commons.client.impl.v65;

import com.google.common.collect.ImmutableList;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.impl.v60.Melnevo60IdeServiceClient;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.lib.commons.version.Version;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Provides methods to call Melnevo code analysis web services from the IDE. */
public class Melnevo65IdeServiceClient extends Melnevo60IdeServiceClient {

	/**
	 * API version this client reports; it matches the api/v6.5 paths used in
	 * IRetrofit65MelnevoApi below.
	 */
	private static final Version VERSION_6_5 = new Version(6, 5);

	/**
	 * Create and prepare a client that can be used to call the Melnevo
	 * service APIs.
	 *
	 * @param serverUrl
	 *            The URL of the Melnevo instance.
	 * @param authenticationInfo
	 *            The authentication to use.
	 * @return The prepared client.
	 */
	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws ServiceCallException {
		// Fetches the service API info from the server first, so creating a client already costs
		// one request; normal clients always pass false for the license-check flag.
		return new Melnevo65IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				getServiceApiInfo(serverUrl, authenticationInfo, userAgents), false);
	}

	/** Creates the client with already retrieved service API info. */
	protected Melnevo65IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo, boolean disableLicenseCheckForTesting)
			throws ServiceCallException {
		// All state, including serverUrl and the Retrofit client, is set up by the 6.0 superclass.
		super(serverUrl, authenticationInfo, userAgents, serviceApiInfo, disableLicenseCheckForTesting);
	}

	/**
	 * Replaces the parent's version so the reported API level matches the v6.5 endpoints below.
	 */
	@Override
	protected Version getUsedApiVersion() {
		return VERSION_6_5;
	}

	@Override
	public Set<String> getActiveBranches(String publicProjectId) throws ServiceCallException {
		// The lambda chooses the endpoint; RestClientUtils supplies the interface proxy bound to
		// this client's Retrofit instance.
		Response<BranchesInfo> response = RestClientUtils.request(getRetrofitClient(), IRetrofit65MelnevoApi.class,
				api -> api.getActiveBranches(publicProjectId));
		if (!response.isSuccessful()) {
			// A 404 gives an empty set rather than an exception, so callers cannot tell a missing
			// resource from a project with no live branches.
			if (response.code() == 404) {
				return Collections.emptySet();
			}
			throw new ServiceCallException(RestClientUtils.getRequestUri(response), response.message(), response.code(),
					RestClientUtils.getErrorBodyAsString(response));
		}
		BranchesInfo branchesInfo = ensureNotNull(response.body());
		// Only the live branches are kept, copied into a new mutable HashSet that also drops
		// duplicate names.
		return new HashSet<>(branchesInfo.getLiveBranches());
	}

	@Override
	public String getDefaultBranch(String publicProjectId) throws ServiceCallException {
		Response<String> response = RestClientUtils.request(getRetrofitClient(), IRetrofit65MelnevoApi.class,
				api -> api.getDefaultBranch(publicProjectId));
		if (!response.isSuccessful()) {
			// Callers must handle null here: a 404 returns null instead of throwing.
			if (response.code() == 404) {
				return null;
			}
			throw new ServiceCallException(RestClientUtils.getRequestUri(response), response.message(), response.code(),
					RestClientUtils.getErrorBodyAsString(response));
		}
		return ensureNotNull(response.body());
	}

	@Override
	public IdeCheckDescription getCheckDescription(String publicProjectId, Finding finding)
			throws ServiceCallException, CheckDescriptionNotFoundException, ProjectNotFoundException {
		// Asks for descriptors of exactly one finding type by posting a one-element list that
		// holds the finding's type id.
		Response<CheckDescription65Dto[]> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit65MelnevoApi.class,
				api -> api.getCheckDescriptions(publicProjectId, Collections.singletonList(finding.getTypeId())));
		// Unlike the branch calls, a failed response goes through the inherited helper with the
		// project id instead of being mapped to an empty result here.
		CheckDescription65Dto[] descriptions = ensureNotNull(
				ensureResponseIsSuccessfulWithProjectNotFoundFor404(response, publicProjectId));
		// An empty array means the server knows no description for that type; otherwise only the
		// first element is used, even if more come back.
		if (descriptions.length == 0) {
			throw new CheckDescriptionNotFoundException(finding.getTypeId());
		}
		// URI.create throws IllegalArgumentException when serverUrl is not valid URI syntax.
		return new IdeCheckDescription(descriptions[0].checkName, descriptions[0].description, URI.create(serverUrl));
	}

	/**
	 * Relative paths, resolved against the Retrofit base URL; all are pinned to the v6.5 API
	 * prefix.
	 */
	private interface IRetrofit65MelnevoApi {

		@GET("api/v6.5/projects/{projectId}/branches")
		Call<BranchesInfo> getActiveBranches(@Path("projectId") String publicProjectId);

		@GET("api/v6.5/projects/{projectId}/default-branch")
		Call<String> getDefaultBranch(@Path("projectId") String publicProjectId);

		@POST("api/v6.5/projects/{projectId}/finding-type-descriptors")
		Call<CheckDescription65Dto[]> getCheckDescriptions(@Path("projectId") String publicProjectId,
				@Body List<String> findingTypeIds);
	}
}
