package com.melnevo.ide.commons.client.impl.v87;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.v71.Melnevo71IdeServiceClient;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.util.ICheckedSupplier;
import com.melnevo.ide.commons.util.MelnevoVersion;
import com.melnevo.ide.commons.util.MelnevoVersionRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.PreCommitUploadData;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Encapsulates client functions for Melnevo API version 8.7.
 */
@SuppressWarnings({ "jol:EPkg", "jol:EClassProtected" })
// EPkg: Want to keep visibility of methods but prevent direct usage
// EClassProtected: We do not want to allow direct subclassing
public class Melnevo87IdeServiceClient extends Melnevo71IdeServiceClient {

	private static final MelnevoVersion VERSION_8_7 = new MelnevoVersion(8, 7, 0);

	/**
	 * Creates a new client and establishes the connection to the given Melnevo server. Verifies the server
	 * version/license/user credentials.
	 */
	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws NetworkExceptionBase {
		return new Melnevo87IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				queryServerSupportedApiVersions(serverUrl, authenticationInfo, userAgents),
				/* disable license check */false);
	}

	/**
	 * Creates a client for the given server and its supported API versions.
	 */
	protected Melnevo87IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, MelnevoVersionRange serverSupportedApiVersions,
			boolean disableLicenseCheckForTesting) throws NetworkExceptionBase {
		super(serverUrl, authenticationInfo, userAgents, serverSupportedApiVersions, disableLicenseCheckForTesting);
	}

	@Override
	protected MelnevoVersion getUsedApiVersion() {
		return VERSION_8_7;
	}

	/**
	 * Retrofit interface for the "projects" endpoint which provides endpoints needed to interact with the pre-commit
	 * compatible API.
	 */
	private interface IRetrofit87MelnevoApi {

		/**
		 * The branch goes in the query and the uploaded file contents go in the body, keyed by
		 * uniform path.
		 */
		@PUT("api/v8.7/projects/{publicProjectId}/pre-commit3")
		Call<PreCommit3Result> requestPreCommit3Result(@Path("publicProjectId") String publicProjectId,
				@Query("branch") String branch, @Body Map<String, String> uniformPathToContentMap);

		/**
		 * The token comes from an earlier request whose result was still pending.
		 */
		@GET("api/v8.7/projects/{publicProjectId}/pre-commit3/{token}")
		Call<PreCommit3Result> pollPreCommit3Result(@Path("publicProjectId") String publicProjectId,
				@Path("token") String token);
	}

	@Override
	public PreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
			PreCommitUploadData uploadData)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The call is wrapped in a supplier so that executeWithLicenseCheck decides when to run
		// it; the message is used when the license is invalid.
		ICheckedSupplier<Response<PreCommit3Result>, NetworkExceptionBase> requestPreCommit3Result =
				() -> request(IRetrofit87MelnevoApi.class,
						api -> api.requestPreCommit3Result(publicProjectId, branch, uploadData.getUniformPathToContentMap()));

		Response<PreCommit3Result> response = executeWithLicenseCheck(
				requestPreCommit3Result,
				"Pre-commit findings could not be retrieved due to an invalid license");

		// A 404 here is reported as ProjectNotFoundException for the requested ID. Any other
		// failure is left to the shared check.
		PreCommit3Result result = ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
						new ProjectNotFoundException(publicProjectId)));

		// Combine the "deleted" paths and uploaded paths into a single set of "general paths", i.e. the files included in the pre-commit check
		Set<String> allUniformPaths = new HashSet<>();
		// A set is used so that a path that is both deleted and uploaded counts once. For example,
		// deleted {a} plus uploaded {a, b} gives {a, b}.
		allUniformPaths.addAll(uploadData.getDeletedUniformPaths());
		allUniformPaths.addAll(uploadData.getUniformPathToContentMap().keySet());

		return convertDto(result, allUniformPaths);
	}

	@Override
	public PreCommitResult pollPreCommit3Result(
			String publicProjectId,
			String token,
			Collection<String> allUniformPaths) throws NetworkExceptionBase, ProjectNotFoundException {
		// Polling has no upload data, so the caller must pass the same path collection that the
		// initial request covered.
		ICheckedSupplier<Response<PreCommit3Result>, NetworkExceptionBase> pollPreCommit3Result =
				() -> request(IRetrofit87MelnevoApi.class,
						api -> api.pollPreCommit3Result(publicProjectId, token));

		Response<PreCommit3Result> response = executeWithLicenseCheck(
				pollPreCommit3Result,
				"Pre-commit findings could not be retrieved due to an invalid license");

		return convertDto(ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
						new ProjectNotFoundException(publicProjectId))), allUniformPaths);
	}

	// Turns the server DTO into a PreCommitResult that keeps the token, the errors, the findings
	// and all paths covered by the check.
	private static PreCommitResult convertDto(PreCommit3Result result, Collection<String> allUniformPaths) {
		List<PreCommitResult.PreCommitErrorDetail> errors = new ArrayList<>();
		// When detailedErrors is null, no errors are added and conversion continues.
		if (result.detailedErrors != null) {
			for (PreCommit3Result.PreCommit3ErrorDetail error : result.detailedErrors) {
				String type = error.type;
				// map the misspelled error type sent by the server to the correctly spelled one
				if (Objects.equals(type, "PRECOMMIT_BRANCH_NOT_AVILABLE_DURING_POLL")) {
					type = PreCommit3Result.EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString();
				}
				errors.add(new PreCommitResult.PreCommitErrorDetail(type, error.message, error.affectedUniformPath,
						error.resultsInvalid));
			}
		}
		// The token is carried over so that a later poll can use it.
		return PreCommitResult.pending(result.getToken())
				.addErrors(errors)
				.addFindings(result.findings)
				.addGeneralPaths(allUniformPaths).build();
	}

}
