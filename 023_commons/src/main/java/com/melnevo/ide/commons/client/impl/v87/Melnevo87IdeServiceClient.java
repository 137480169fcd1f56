/*
 * Talks to the 8.7 pre-commit endpoints, adding them to the project listing and other calls
 * inherited from the 7.1 client. requestPreCommit3Result uploads file contents for a branch with
 * PUT, and pollPreCommit3Result fetches a later state by token with GET. Both run through
 * executeWithLicenseCheck, turn a 404 into ProjectNotFoundException and hand the body to
 * convertDto. convertDto builds a pending IdePreCommitResult from the server token, the converted
 * error details, the findings and the uploaded paths.
 */
package com.melnevo.ide.commons.client.impl.v87;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.v67.dtos.PreCommitUploadData67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.Version67DtoConversionUtils;
import com.melnevo.ide.commons.client.impl.v71.Melnevo71IdeServiceClient;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.util.function.ICheckedSupplier;
import com.melnevo.ide.config.path.CodePath;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Melnevo service client for Melnevo version 8.7.0.
 */
public class Melnevo87IdeServiceClient extends Melnevo71IdeServiceClient {

	/** The Melnevo version of this client. */
	private static final MelnevoVersion VERSION_8_7 = new MelnevoVersion(8, 7, 0);

	/** Creator method. */
	public static IIdeServiceClient create(MelnevoConnectionDetails connectionDetails, ImmutableList<String> userAgents)
			throws NetworkExceptionBase {
		// The server's supported API range is fetched before construction, so a network failure
		// surfaces as NetworkExceptionBase and no client is built.
		MelnevoVersionRange serverSupportedApiVersions = queryServerSupportedApiVersions(connectionDetails, userAgents);
		return new Melnevo87IdeServiceClient(connectionDetails, userAgents, serverSupportedApiVersions, false);
	}

	/**
	 * Constructor for creation the connection class for this connector. It must not be called directly, but via the
	 * static {@link Melnevo87IdeServiceClient#create} method. This method should also not be overridden, and subclasses
	 * must define their own static factory method.
	 */
	protected Melnevo87IdeServiceClient(MelnevoConnectionDetails connectionDetails, ImmutableList<String> userAgents,
			MelnevoVersionRange serverSupportedApiVersions, boolean disableLicenseCheckForTesting) throws NetworkExceptionBase {
		super(connectionDetails, userAgents, serverSupportedApiVersions, disableLicenseCheckForTesting);
	}

	@Override
	protected MelnevoVersion getUsedApiVersion() {
		// Reports 8.7.0 in place of the 7.1.0 that the inherited implementation returns.
		return VERSION_8_7;
	}

	@Override
	@SuppressWarnings("NullAway")
	public IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch, Map<CodePath, String> uploadData)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The call is wrapped in a supplier so that executeWithLicenseCheck decides when to run
		// it. The upload map is turned into a PreCommitUploadData67Dto inside the lambda, so it is
		// rebuilt on each invocation.
		ICheckedSupplier<Response<PreCommit3Result87Dto>, NetworkExceptionBase> requestPreCommit3Result = () -> request(IRetrofit87MelnevoApi.class,
				api -> api.requestPreCommit3Result(publicProjectId, branch, new PreCommitUploadData67Dto(uploadData)));

		// This message is attached if the request fails because of the license.
		Response<PreCommit3Result87Dto> response = executeWithLicenseCheck(requestPreCommit3Result,
				"Pre-commit findings could not be retrieved due to an invalid license");

		// A 404 becomes ProjectNotFoundException for this project id, and ensureNotNull rejects a
		// missing body. The exception object is built eagerly, even when the response succeeds.
		PreCommit3Result87Dto result = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));
		// The keys of the upload map are exactly the uploaded paths, so they become the result's
		// general paths.
		return convertDto(result, uploadData.keySet());
	}

	@Override
	@SuppressWarnings("NullAway")
	public IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token, Collection<CodePath> allUploadedPaths)
			throws NetworkExceptionBase, ProjectNotFoundException {
		ICheckedSupplier<Response<PreCommit3Result87Dto>, NetworkExceptionBase> pollPreCommit3Result = () -> request(IRetrofit87MelnevoApi.class,
				api -> api.pollPreCommit3Result(publicProjectId, token));

		Response<PreCommit3Result87Dto> response = executeWithLicenseCheck(pollPreCommit3Result,
				"Pre-commit findings could not be retrieved due to an invalid license");
		// Polling sends no upload map, so the caller must pass in the paths uploaded by the
		// original request for the general paths.
		return convertDto(ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId))), allUploadedPaths);
	}

	/**
	 * A ParseException from converting error paths or findings is rethrown unchecked as
	 * IllegalArgumentException. Callers therefore see it as a runtime failure, not as a declared
	 * exception.
	 */
	private static IdePreCommitResult convertDto(PreCommit3Result87Dto result, Collection<CodePath> allUploadedPaths) {
		try {
			List<IdePreCommitResult.PreCommitErrorDetail> errors = convertErrorDetails(result.detailedErrors);
			return IdePreCommitResult.pending(result.token)
					.addErrors(errors)
					.addFindings(Version67DtoConversionUtils.extractAndConvertIdeFindingsFromPreCommitResult(result))
					.addGeneralPaths(allUploadedPaths)
					.build();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Copies each server error detail into the IDE model in the same order, parsing its path on
	 * the way. A null list, meaning the JSON had no errors, yields an empty list.
	 */
	private static List<IdePreCommitResult.PreCommitErrorDetail> convertErrorDetails(
			@Nullable List<PreCommit3Result87Dto.PreCommit3ErrorDetail> detailedErrors) throws ParseException {
		if (detailedErrors == null) {
			return Collections.emptyList();
		}
		List<IdePreCommitResult.PreCommitErrorDetail> errors = new ArrayList<>();
		for (PreCommit3Result87Dto.PreCommit3ErrorDetail error : detailedErrors) {
			String type = error.type;
			if (Objects.equals(type, "PRECOMMIT_BRANCH_NOT_AVILABLE_DURING_POLL")) {
				// map the misspelled error type to the correctly spelled one
				type = PreCommit3Result87Dto.EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString();
			}
			// The path stays null for errors that concern no single file. CodePath.parse throws
			// ParseException on a malformed path, and convertDto turns that into
			// IllegalArgumentException.
			CodePath affectedCodePath = null;
			if (error.affectedUniformPath != null) {
				affectedCodePath = CodePath.parse(error.affectedUniformPath);
			}
			errors.add(new IdePreCommitResult.PreCommitErrorDetail(type, error.message, affectedCodePath, error.resultsInvalid));
		}
		return errors;
	}

	/** Interface for Melnevo REST API. */
	private interface IRetrofit87MelnevoApi {

		/** Access the {@code /projects/{publicProjectId}/pre-commit3} API end point. */
		@PUT("api/v8.7/projects/{publicProjectId}/pre-commit3")
		@Headers("Accept: application/json")
		Call<PreCommit3Result87Dto> requestPreCommit3Result(@Path("publicProjectId") String publicProjectId,
															@Query("branch") String branch,
															@Body PreCommitUploadData67Dto uploadData);

		/** Access the {@code /projects/{publicProjectId}/pre-commit3/{token}} API end point. */
		@GET("api/v8.7/projects/{publicProjectId}/pre-commit3/{token}")
		@Headers("Accept: application/json")
		Call<PreCommit3Result87Dto> pollPreCommit3Result(@Path("publicProjectId") String publicProjectId, @Path("token") String token);
	}
}
