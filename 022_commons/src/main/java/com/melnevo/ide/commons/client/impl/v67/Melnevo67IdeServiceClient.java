/*
 * Client for the 6.7 version of the Melnevo IDE service API. It adds pre-commit3 analysis on top
 * of the 6.5 client. requestPreCommit3Result uploads changed file contents for a branch.
 * pollPreCommit3Result then fetches the analysis again by the token that the server returned. Both
 * calls run through the inherited executeWithLicenseCheck, and both pass the response to
 * convertDto. convertDto returns either a pending result that holds the token or a finished result
 * that holds an error. The caller must carry the token and the full path set from the first call
 * into each poll.
 */
package com.melnevo.ide.commons.client.impl.v67;

import com.google.common.collect.ImmutableList;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.impl.v65.Melnevo65IdeServiceClient;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.util.ICheckedSupplier;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.version.Version;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Provides methods to call Melnevo code analysis web services from the IDE. */
public class Melnevo67IdeServiceClient extends Melnevo65IdeServiceClient {

	/**
	 * Reported by getUsedApiVersion; matches the api/v6.7 prefix of the interface paths.
	 */
	private static final Version VERSION_6_7 = new Version(6, 7);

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
		// Same construction path as the 6.5 factory: the service API info is fetched first, and
		// the license check stays enabled.
		return new Melnevo67IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				getServiceApiInfo(serverUrl, authenticationInfo, userAgents), false);
	}

	/** Creates the client with already retrieved service API info. */
	protected Melnevo67IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo, boolean disableLicenseCheckForTesting)
			throws ServiceCallException {
		super(serverUrl, authenticationInfo, userAgents, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		// Overrides the 6.5 value so this client reports version 6.7.
		return VERSION_6_7;
	}

	@Override
	public PreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
			PreCommitUploadData uploadData) throws ServiceCallException, ProjectNotFoundException {
		// Wrapped in a supplier so executeWithLicenseCheck controls when the call runs; only
		// changed file contents are sent, deleted paths are not uploaded.
		ICheckedSupplier<Response<PreCommit3Result67>, ServiceCallException> requestPreCommit3Result = () -> RestClientUtils
				.request(getRetrofitClient(), IRetrofit67MelnevoApi.class, api -> api.requestPreCommit3Result(
						publicProjectId, branch, uploadData.getUniformPathToContentMap()));
		// Passes the feature name and the message to use when the license does not allow this
		// feature.
		Response<PreCommit3Result67> response = executeWithLicenseCheck(requestPreCommit3Result, "pre-commit3",
				"Pre-commit findings could not be retrieved due to an invalid license");
		PreCommit3Result67 result = ensureNotNull(
				ensureResponseIsSuccessfulWithProjectNotFoundFor404(response, publicProjectId));
		// Merges deleted and changed paths for the result; for example, deleted {a} and uploaded
		// {b, c} give {a, b, c}, and a path listed in both counts once.
		Set<String> allUniformPaths = new HashSet<>();
		allUniformPaths.addAll(uploadData.getDeletedUniformPaths());
		allUniformPaths.addAll(uploadData.getUniformPathToContentMap().keySet());
		return convertDto(result, allUniformPaths);
	}

	@Override
	public PreCommitResult pollPreCommit3Result(String publicProjectId, String token,
			Collection<String> allUniformPaths) throws ServiceCallException {
		ICheckedSupplier<Response<PreCommit3Result67>, ServiceCallException> pollPreCommit3Result = () -> RestClientUtils
				.request(getRetrofitClient(), IRetrofit67MelnevoApi.class,
						api -> api.pollPreCommit3Result(publicProjectId, token));
		Response<PreCommit3Result67> response = executeWithLicenseCheck(pollPreCommit3Result, "pre-commit3",
				"Pre-commit findings could not be retrieved due to an invalid license");
		// A 404 while polling returns null instead of throwing, unlike the initial request, which
		// hands failures to the inherited helper.
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return null;
			}
			throw new ServiceCallException(RestClientUtils.getRequestUri(response), response.message(), response.code(),
					RestClientUtils.getErrorBodyAsString(response));
		}
		PreCommit3Result67 result = ensureNotNull(response.body());
		// Uses the caller's path collection as is; it should be the same set that the request step
		// built.
		return convertDto(result, allUniformPaths);
	}

	private static PreCommitResult convertDto(PreCommit3Result67 result, Collection<String> allUniformPaths) {
		// StringUtils.isEmpty treats both null and "" as no error, so the result stays pending and
		// keeps the token for the next poll.
		if (StringUtils.isEmpty(result.error)) {
			return PreCommitResult.pending(result.token).addFindings(result.findings).addGeneralPaths(allUniformPaths)
					.build();
		} else {
			// A non-empty error ends the run: the result is finished, with one global error under
			// the fixed key LEGACY_PRE_COMMIT_ERRORS.
			return PreCommitResult.finished()
					.addGlobalError("LEGACY_PRE_COMMIT_ERRORS", result.error, true)
					.addGeneralPaths(allUniformPaths)
					.build();
		}
	}

	/**
	 * Retrofit builds this interface's implementation at runtime, so the methods have no direct
	 * implementation in code.
	 */
	@SuppressWarnings("unused")
	private interface IRetrofit67MelnevoApi {

		/**
		 * The branch goes in the query string, and the path-to-content map is serialized as the
		 * request body.
		 */
		@PUT("api/v6.7/projects/{publicProjectId}/pre-commit3")
		Call<PreCommit3Result67> requestPreCommit3Result(@Path("publicProjectId") String projectId,
				@Query("branch") String branch, @Body Map<String, String> uniformPathToContentMap);

		/**
		 * The token from an earlier pending result forms the last path segment.
		 */
		@GET("api/v6.7/projects/{publicProjectId}/pre-commit3/{token}")
		Call<PreCommit3Result67> pollPreCommit3Result(@Path("publicProjectId") String projectId,
				@Path("token") String token);

	}

}
