package com.melnevo.ide.commons.client.impl.v67;

import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.v65.Melnevo65IdeServiceClient;
import com.melnevo.ide.commons.findings.PreCommitResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/** Version 6.7 of {@link IIdeServiceClient} within the Melnevo Engine Service. */
public class Melnevo67IdeServiceClient extends Melnevo65IdeServiceClient {

	private static final Version VERSION_6_7 = new Version(6, 7);

	/**
	 * Creates a platform specific instance of the client supporting a common interface
	 * ({@link IIdeServiceClient})
	 */
	public static IIdeServiceClient create(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// The service API info is fetched from the server first, so construction issues a request
		// and can fail with ServiceCallException.
		return new Melnevo67IdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor),
				/* disableLicenseCheckForTesting= */ false);
	}

	/** Constructor. */
	protected Melnevo67IdeServiceClient(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor, ServiceApiInfo serviceApiInfo,
			boolean disableLicenseCheckForTesting) throws ServiceCallException {
		super(server, httpClientConstructor, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_6_7;
	}

	/**
	 * Uploads only the changed contents. The branch goes into the query, and the call fails with
	 * the given message on an invalid license.
	 */
	@Override
	public PreCommitResult requestPreCommit3Result(String projectId, String branch, PreCommitUploadData uploadData)
			throws ServiceCallException, ProjectNotFoundException {
		PreCommit3Result67 result = HttpRequest.withHttpClient(getHttpClient(),
				putWithLicenseCheck(ISerializationFormat.toJsonWithNull(), uploadData.getUniformPathToContentMap(),
						IDeserializationFormat.fromJson(PreCommit3Result67.class),
						ServiceClientUris.getProject("pre-commit3", server, projectId, Pair.createPair("branch", branch)),
						"Pre-commit findings could not be retrieved due to an invalid license"));

		// A null body is read as an unknown project.
		if (result == null) {
			throw new ProjectNotFoundException(projectId);
		}

		// Collect all uploaded and deleted paths, which are passed on as the general paths of the result.
		Set<String> allUniformPaths = new HashSet<>();
		// Deleted and uploaded paths go into one set, so a path that is both counts once.
		allUniformPaths.addAll(uploadData.getDeletedUniformPaths());
		allUniformPaths.addAll(uploadData.getUniformPathToContentMap().keySet());
		return convertDto(result, allUniformPaths);
	}

	/**
	 * The server result does not carry the path set, so callers must pass the same paths they got
	 * back from the request call.
	 */
	@Override
	public PreCommitResult pollPreCommit3Result(String projectId, String token, Collection<String> allUniformPaths)
			throws ServiceCallException {
		PreCommit3Result67 result = HttpRequest.withHttpClient(getHttpClient(),
				getWithLicenseCheck(IDeserializationFormat.fromJson(PreCommit3Result67.class),
						ServiceClientUris.getProject("pre-commit3", server, projectId, token, new Pair[0]),
						"Pre-commit findings could not be retrieved due to an invalid license"));

		// A null body (unknown project or token) is a failed call, which convertDto cannot read.
		if (result == null) {
			throw new ServiceCallException("No pre-commit result for project " + projectId + " and token " + token);
		}

		return convertDto(result, allUniformPaths);
	}

	/**
	 * Maps the single error string to the result. StringUtils.isEmpty treats null and "" alike, so
	 * both give a pending result that keeps the token for further polling. Any other text gives a
	 * finished result with no findings and no token, so polling stops.
	 */
	private static PreCommitResult convertDto(PreCommit3Result67 result, Collection<String> allUniformPaths) {
		// This API version only reports errors as a single string.
		if (StringUtils.isEmpty(result.error)) {
			// There doesn't seem to be anything wrong so we're good to go
			return PreCommitResult.pending(result.token)
					.addFindings(result.findings)
					.addGeneralPaths(allUniformPaths)
					.build();
		}
		// There's an error, so we consider the run already done and displaying an error.
		return PreCommitResult.finished()
				.addGlobalError("LEGACY_PRE_COMMIT_ERRORS", result.error, true)
				.addGeneralPaths(allUniformPaths)
				.build();
	}
}
