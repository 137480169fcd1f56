/*
 * Adds the 8.7 pre-commit3 API on top of the 7.1 client. requestPreCommit3Result sends changed
 * file contents for a branch with a PUT, and pollPreCommit3Result later fetches the analysis
 * result by token with a GET. Both calls wrap the Retrofit call in a supplier run through
 * executeWithLicenseCheck, map a 404 to ProjectNotFoundException, and convert the DTO into a
 * PreCommitResult. The request derives the full path set from the upload data, while the poll must
 * receive that set from its caller, because the poll only sends the token.
 */
package com.melnevo.ide.commons.client.impl.v87;

import com.google.common.collect.ImmutableList;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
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
import org.solmerio.lib.commons.version.Version;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Implementation of the {@link IIdeServiceClient} for Melnevo 8.7 supporting the pre-commit3 API. */
public class Melnevo87IdeServiceClient extends Melnevo71IdeServiceClient {

	private static final Version VERSION_8_7 = new Version(8, 7);

	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws NetworkExceptionBase {
		return new Melnevo87IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				getServiceApiInfo(serverUrl, authenticationInfo, userAgents), false);
	}

	protected Melnevo87IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo,
			boolean disableLicenseCheckForTesting) throws NetworkExceptionBase {
		super(serverUrl, authenticationInfo, userAgents, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_8_7;
	}

	@Override
	public PreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
			PreCommitUploadData uploadData)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The call is built as a lambda so that executeWithLicenseCheck decides when, and whether,
		// it runs. Only the path-to-content map goes into the body, so deleted paths are not sent.
		ICheckedSupplier<Response<PreCommit3Result>, NetworkExceptionBase> requestPreCommit3Result = () -> RestClientUtils.request(getRetrofitClient(),
				IRetrofit87MelnevoApi.class,
				api -> api.requestPreCommit3Result(publicProjectId, branch,
						uploadData.getUniformPathToContentMap()));
		Response<PreCommit3Result> response = executeWithLicenseCheck(requestPreCommit3Result,
				"Pre-commit findings could not be retrieved due to an invalid license");
		// The ProjectNotFoundException is created on every call, even when the response succeeds
		// and it is never thrown.
		PreCommit3Result result = ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));
		// Deleted paths and changed paths are merged into a set, so a path in both lists counts
		// once; for example, deleted {x} plus changed {x, y} gives {x, y}.
		Set<String> allUniformPaths = new HashSet<>();
		allUniformPaths.addAll(uploadData.getDeletedUniformPaths());
		allUniformPaths.addAll(uploadData.getUniformPathToContentMap().keySet());
		return convertDto(result, allUniformPaths);
	}

	@Override
	public PreCommitResult pollPreCommit3Result(String publicProjectId, String token,
			Collection<String> allUniformPaths) throws NetworkExceptionBase, ProjectNotFoundException {
		// The token comes from an earlier PreCommitResult, and the path collection passed here
		// becomes the result's general paths.
		ICheckedSupplier<Response<PreCommit3Result>, NetworkExceptionBase> pollPreCommit3Result = () -> RestClientUtils.request(getRetrofitClient(),
				IRetrofit87MelnevoApi.class,
				api -> api.pollPreCommit3Result(publicProjectId, token));
		Response<PreCommit3Result> response = executeWithLicenseCheck(pollPreCommit3Result,
				"Pre-commit findings could not be retrieved due to an invalid license");
		return convertDto(ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId))),
				allUniformPaths);
	}

	/**
	 * A null detailedErrors list gives an empty error list. The builder starts as pending with the
	 * result's token and then adds errors, findings and the given paths.
	 */
	private static PreCommitResult convertDto(PreCommit3Result result, Collection<String> allUniformPaths) {
		List<PreCommitResult.PreCommitErrorDetail> errors = new ArrayList<>();
		if (result.detailedErrors != null) {
			for (PreCommit3Result.PreCommit3ErrorDetail error : result.detailedErrors) {
				String type = error.type;
				// Map the misspelled error type to the enum constant's name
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

	private interface IRetrofit87MelnevoApi {

		/**
		 * The branch goes in as a query parameter, and the body maps each uniform path to its file
		 * content.
		 */
		@PUT("api/v8.7/projects/{publicProjectId}/pre-commit3")
		Call<PreCommit3Result> requestPreCommit3Result(@Path("publicProjectId") String publicProjectId,
				@Query("branch") String branch, @Body Map<String, String> uniformPathToContentMap);

		@GET("api/v8.7/projects/{publicProjectId}/pre-commit3/{token}")
		Call<PreCommit3Result> pollPreCommit3Result(@Path("publicProjectId") String publicProjectId,
				@Path("token") String token);
	}
}
