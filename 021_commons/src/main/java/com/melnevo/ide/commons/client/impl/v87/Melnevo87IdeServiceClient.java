/*
 * Client for version 8.7 of the IDE service API, extending the 7.1 client and replacing both
 * pre-commit calls. requestPreCommit3Result uploads changed file contents for a branch.
 * pollPreCommit3Result later fetches the result by token, and the caller passes back the path set
 * that the first call used. Both calls map the shared PreCommit3Result DTO through convertDto,
 * which keeps each structured error detail.
 */
package com.melnevo.ide.commons.client.impl.v87;

import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.v71.Melnevo71IdeServiceClient;
import com.melnevo.ide.commons.findings.PreCommitResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/** Version 8.7 of {@link IIdeServiceClient} within the Melnevo Engine Service. */
public class Melnevo87IdeServiceClient extends Melnevo71IdeServiceClient {

	/**
	 * Reported by getUsedApiVersion, so inherited versioned requests also use 8.7.
	 */
	private static final Version VERSION_8_7 = new Version(8, 7);

	/** Creates a client for the given server with the license check enabled. */
	public static IIdeServiceClient create(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// Builds the 8.7 client after resolving the ServiceApiInfo, with the license check
		// enabled.
		return new Melnevo87IdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor),
				/* disableLicenseCheckForTesting= */ false);
	}

	/** Constructor. */
	protected Melnevo87IdeServiceClient(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor, ServiceApiInfo serviceApiInfo,
			boolean disableLicenseCheckForTesting) throws ServiceCallException {
		super(server, httpClientConstructor, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_8_7;
	}

	@Override
	public PreCommitResult requestPreCommit3Result(String projectId, String branch, PreCommitUploadData uploadData)
			throws ServiceCallException, ProjectNotFoundException {
		// PUTs the uniform-path-to-content map to the project's "pre-commit3" resource with the
		// branch as a query pair; the last argument is the message attached to the license check.
		PreCommit3Result result = HttpRequest.withHttpClient(getHttpClient(),
				putWithLicenseCheck(ISerializationFormat.toJsonWithNull(), uploadData.getUniformPathToContentMap(),
						IDeserializationFormat.fromJson(PreCommit3Result.class),
						ServiceClientUris.getProject("pre-commit3", server, projectId, Pair.createPair("branch", branch)),
						"Pre-commit findings could not be retrieved due to an invalid license"));

		// A null response on upload is treated as an unknown project.
		if (result == null) {
			throw new ProjectNotFoundException(projectId);
		}

		// Collect all uploaded and deleted paths, which are passed on as the general paths of the result.
		Set<String> allUniformPaths = new HashSet<>();
		// Deleted paths are collected as well, so the result covers files removed in the change.
		allUniformPaths.addAll(uploadData.getDeletedUniformPaths());
		// The set merges overlaps; deleted {x} and uploaded {x, y} give {x, y}.
		allUniformPaths.addAll(uploadData.getUniformPathToContentMap().keySet());
		return convertDto(result, allUniformPaths);
	}

	@Override
	public PreCommitResult pollPreCommit3Result(String projectId, String token, Collection<String> allUniformPaths)
			throws ServiceCallException {
		// Polls by token, which is part of the "pre-commit3" URI; no body is sent.
		PreCommit3Result result = HttpRequest.withHttpClient(getHttpClient(),
				getWithLicenseCheck(IDeserializationFormat.fromJson(PreCommit3Result.class),
						ServiceClientUris.getProject("pre-commit3", server, projectId, token, new Pair[0]),
						"Pre-commit findings could not be retrieved due to an invalid license"));

		// A null body (unknown project or token) is a failed call, which convertDto cannot read.
		if (result == null) {
			// The exception text includes both the project id and the token, since either may be
			// unknown.
			throw new ServiceCallException("No pre-commit result for project " + projectId + " and token " + token);
		}

		return convertDto(result, allUniformPaths);
	}

	/**
	 * Always builds a pending result carrying the token, even when errors are present; any error
	 * is passed on as detail rather than ending the run.
	 */
	private static PreCommitResult convertDto(PreCommit3Result result, Collection<String> allUniformPaths) {
		// Starts empty, so a response without detailedErrors adds no errors.
		List<PreCommitResult.PreCommitErrorDetail> errors = new ArrayList<>();
		// detailedErrors may be absent from the response, in which case the loop is skipped.
		if (result.detailedErrors != null) {
			for (PreCommit3Result.PreCommit3ErrorDetail error : result.detailedErrors) {
				// Copies type, message, affected path and the resultsInvalid flag field by field
				// into the IDE's own error type.
				errors.add(new PreCommitResult.PreCommitErrorDetail(
						error.type, error.message, error.affectedUniformPath, error.resultsInvalid));
			}
		}

		// Attaches the errors, the reported findings and the caller's path set, in that order, to
		// the token-based pending builder.
		return PreCommitResult.pending(result.getToken())
				.addErrors(errors)
				.addFindings(result.findings)
				.addGeneralPaths(allUniformPaths)
				.build();
	}
}
