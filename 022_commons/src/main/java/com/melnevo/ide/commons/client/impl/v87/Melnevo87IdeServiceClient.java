/*
 * Talks to the server's 8.7 pre-commit3 endpoints through Retrofit. It adds to the client it
 * extends a way to upload changed files and then poll for results. requestPreCommit3Result sends
 * file contents with a branch, while pollPreCommit3Result fetches by token. Both run through the
 * inherited license-checked executor and hand the server DTO to convertDto, which builds a
 * PreCommitResult. On a request the set of affected paths comes from the upload data, but on a
 * poll the caller has to supply it, since a poll carries only a token.
 */
package com.melnevo.ide.commons.client.impl.v87;

import com.google.common.collect.ImmutableList;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.impl.v71.Melnevo71IdeServiceClient;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.util.ICheckedSupplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.PreCommit3Result;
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

/**
 * Adds {@link PreCommitResult} with {@link PreCommit3Result} implementation.
 *
 */
public class Melnevo87IdeServiceClient extends Melnevo71IdeServiceClient {

	/**
	 * Must stay equal to the "api/v8.7" prefix of the endpoint paths in IRetrofit87MelnevoApi,
	 * because both describe the same server API level.
	 */
	private static final Version VERSION_8_7 = new Version(8, 7);

	/**
	 * Static factory method which creates a new instance of the client. Fetches the ServiceApiInfo of the server
	 * beforehand.
	 */
	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents)
			throws ServiceCallException {
		// The factory always passes false, so license checks stay active; only the protected
		// constructor can switch them off.
		return new Melnevo87IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				getServiceApiInfo(serverUrl, authenticationInfo, userAgents), false);
	}

	/**
	 * Use {@link Melnevo87IdeServiceClient#create(String, AuthenticationInfo, ImmutableList)} to create an instance of this class.
	 */
	protected Melnevo87IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo, boolean disableLicenseCheckForTesting)
			throws ServiceCallException {
		super(serverUrl, authenticationInfo, userAgents, serviceApiInfo, disableLicenseCheckForTesting);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Version getUsedApiVersion() {
		return VERSION_8_7;
	}

	@Override
	public PreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
			PreCommitUploadData uploadData) throws ServiceCallException, ProjectNotFoundException {
		// The lambda defers the HTTP call until executeWithLicenseCheck invokes the supplier; only
		// the content map goes into the body, and deleted paths are not sent.
		ICheckedSupplier<Response<PreCommit3Result>, ServiceCallException> requestPreCommit3Result = () -> RestClientUtils
				.request(getRetrofitClient(), IRetrofit87MelnevoApi.class, api -> api
						.requestPreCommit3Result(publicProjectId, branch, uploadData.getUniformPathToContentMap()));

		Response<PreCommit3Result> response = executeWithLicenseCheck(requestPreCommit3Result, "pre-commit3",
				"Pre-commit findings could not be retrieved due to an invalid license");
		// Unlike the poll, a failed response here, including a 404, is handed to the inherited
		// check rather than turned into null.
		PreCommit3Result result = ensureNotNull(ensureResponseIsSuccessfulWithProjectNotFoundFor404(response, publicProjectId));

		// A set merges deleted and uploaded paths without duplicates: deleted {a} and uploaded {a,
		// b} give {a, b}.
		Set<String> allUniformPaths = new HashSet<>();
		allUniformPaths.addAll(uploadData.getDeletedUniformPaths());
		allUniformPaths.addAll(uploadData.getUniformPathToContentMap().keySet());

		return convertDto(result, allUniformPaths);
	}

	@Override
	public PreCommitResult pollPreCommit3Result(String publicProjectId, String token,
			Collection<String> allUniformPaths) throws ServiceCallException {
		ICheckedSupplier<Response<PreCommit3Result>, ServiceCallException> pollPreCommit3Result = () -> RestClientUtils
				.request(getRetrofitClient(), IRetrofit87MelnevoApi.class,
						api -> api.pollPreCommit3Result(publicProjectId, token));

		Response<PreCommit3Result> response = executeWithLicenseCheck(pollPreCommit3Result, "pre-commit3",
				"Pre-commit findings could not be retrieved due to an invalid license");

		// On a poll a 404 means no result yet, so the method returns null; any other failure
		// becomes a ServiceCallException carrying the request URI, status message, code and error
		// body.
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return null;
			}

			throw new ServiceCallException(RestClientUtils.getRequestUri(response), response.message(), response.code(),
					RestClientUtils.getErrorBodyAsString(response));
		}

		PreCommit3Result result = ensureNotNull(response.body());
		return convertDto(result, allUniformPaths);
	}

	/**
	 * Copies each detailed error into a PreCommitResult error, then builds a pending result from
	 * the server's token with the findings and the given paths attached; a null detailedErrors
	 * list leaves the error list empty.
	 */
	private static PreCommitResult convertDto(PreCommit3Result result, Collection<String> allUniformPaths) {
		List<PreCommitResult.PreCommitErrorDetail> errors = new ArrayList<>();
		if (result.detailedErrors != null) {
			for (PreCommit3Result.PreCommit3ErrorDetail error : result.detailedErrors) {
				// Any other type, including null, passes through unchanged, since Objects.equals
				// tolerates null.
				String type = error.type;
				// Maps the misspelled error type reported by some servers to the correct one
				if (Objects.equals(type, "PRECOMMIT_BRANCH_NOT_AVILABLE_DURING_POLL")) {
					type = PreCommit3Result.EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString();
				}
				errors.add(new PreCommitResult.PreCommitErrorDetail(type, error.message, error.affectedUniformPath,
						error.resultsInvalid));
			}
		}
		return PreCommitResult.pending(result.getToken()).addErrors(errors).addFindings(result.findings)
				.addGeneralPaths(allUniformPaths).build();
	}

	/**
	 * The interface that defines the endpoints used by this API version. Will be implemented by the {@link retrofit2.Retrofit}
	 * during runtime.
	 */
	private interface IRetrofit87MelnevoApi {

		/**
		 * The content map travels as the request body and the branch as a query parameter.
		 */
		@PUT("api/v8.7/projects/{publicProjectId}/pre-commit3")
		Call<PreCommit3Result> requestPreCommit3Result(@Path("publicProjectId") String publicProjectId,
				@Query("branch") String branch, @Body Map<String, String> uniformPathToContentMap);

		/**
		 * The token is the one carried in a PreCommit3Result, the same value convertDto passes to
		 * PreCommitResult.pending.
		 */
		@GET("api/v8.7/projects/{publicProjectId}/pre-commit3/{token}")
		Call<PreCommit3Result> pollPreCommit3Result(@Path("publicProjectId") String publicProjectId,
				@Path("token") String token);
	}
}
