package com.melnevo.ide.commons.client.impl.calls;

import com.google.common.base.Strings;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.PreCommit3Result67Dto;
import com.melnevo.ide.commons.client.impl.dto.PreCommit3Result87Dto;
import com.melnevo.ide.commons.client.impl.dto.PreCommitUploadData67Dto;
import com.melnevo.ide.commons.client.impl.dto.TrackedFinding67Dto;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.config.path.CodePath;

import java.net.HttpURLConnection;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Requests, polls and clears pre-commit analysis results.
 * <p>
 * The shared pre-commit request/poll/clear logic lives in the inheriting service call hierarchy while only the DTO
 * version specific conversion differs per version.
 */
public sealed interface IPreCommitServiceCall extends IServiceCall
		permits IPreCommitServiceCall.PreCommitServiceCallBase {

	/**
	 * Requests Melnevo to analyze the given files.
	 *
	 * @param publicProjectId alias of the project or project id as a string
	 * @param branch          branch name
	 * @param uploadData      the content by path
	 * @return the pre-commit result for the request
	 */
	IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
			Map<CodePath, @Nullable String> uploadData) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Pulls a pre-commit analysis result for a token received from a previous analyzer request.
	 *
	 * @param publicProjectId  alias of the project or project id as a string
	 * @param token            provided by Melnevo
	 * @param allUploadedPaths the paths added to the pre-commit analysis
	 * @return a result, possibly still pending if not yet finished
	 */
	IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token,
			Collection<CodePath> allUploadedPaths) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Dereference the pre-commit branch from the pre-commit analysis for this commit.
	 *
	 * @return true if successful
	 */
	boolean clearPreCommitBranch(String publicProjectId, String commit, String branch)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * The available implementations, keyed by the minimum Melnevo version they work for.
	 */
	static Map<MelnevoVersion, Supplier<IPreCommitServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		// Servers from 8.7 on get V87 with detailed errors. Older ones down to 6.7 get V67.
		return Map.of(new MelnevoVersion(6, 7), () -> new V67(client, serverUrl),
				new MelnevoVersion(8, 7), () -> new V87(client, serverUrl));
	}

	/**
	 * Base class shared by all pre-commit service call implementations. Only the DTO version specific conversion to an
	 * {@link IdePreCommitResult} differs between the supported Melnevo versions.
	 */
	abstract sealed class PreCommitServiceCallBase<D> extends OkHttpServiceCallBase
			implements IPreCommitServiceCall permits V67, V87 {

		/**
		 * The API version is the path prefix for all three endpoints. It must match the DTO class
		 * parsed from the responses.
		 */
		private final String apiVersion;
		private final Class<D> dtoClass;

		private PreCommitServiceCallBase(OkHttpClient client, URI serverUrl, String apiVersion, Class<D> dtoClass) {
			super(client, serverUrl);
			this.apiVersion = Objects.requireNonNull(apiVersion);
			this.dtoClass = Objects.requireNonNull(dtoClass);
		}

		/**
		 * Converts the version specific DTO into an {@link IdePreCommitResult}.
		 */
		protected abstract IdePreCommitResult convertDto(D result, Collection<CodePath> uploadedPaths);

		/**
		 * These calls are final so versions differ only in convertDto and the constructor
		 * arguments.
		 */
		@Override
		public final IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
				Map<CodePath, @Nullable String> uploadData) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = api(apiVersion).addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("pre-commit3").addQueryParameter("branch", branch).build();
			// Only the keys of uploadData are later used as the uploaded paths. The values go into
			// the request body.
			RequestBody body = jsonRequestBody(PreCommitUploadData67Dto.fromUploadData(uploadData));
			Request request = httpPutRequest(url, body, APPLICATION_JSON).build();
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				return convertDto(parseJsonResponse(response, dtoClass), uploadData.keySet());
			}
		}

		@Override
		public final IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token,
				Collection<CodePath> allUploadedPaths) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = api(apiVersion).addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("pre-commit3").addPathSegment(token).build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				// Results are converted against the caller's path list, so pass every path
				// uploaded for this token, not just the latest batch.
				return convertDto(parseJsonResponse(response, dtoClass), allUploadedPaths);
			}
		}

		@Override
		public final boolean clearPreCommitBranch(String publicProjectId, String commit,
				String branch) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = api(apiVersion).addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("pre-commit3").addQueryParameter("commit", commit)
					.addQueryParameter("branch", branch).build();
			Request request = httpDeleteRequest(url).build();
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				// Any non-2xx code that execute lets through is returned as false rather than
				// thrown.
				return response.isSuccessful();
			}
		}
	}

	/**
	 * {@link IPreCommitServiceCall} implementation for Melnevo 6.7 up to 8.7 based on the
	 * {@link PreCommit3Result67Dto}.
	 */
	final class V67 extends PreCommitServiceCallBase<PreCommit3Result67Dto> {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl, "v6.7", PreCommit3Result67Dto.class);
		}

		@Override
		protected IdePreCommitResult convertDto(PreCommit3Result67Dto result, Collection<CodePath> uploadedPaths) {
			// V67 reports failure only through the error string. Null or empty means no error, so
			// findings are converted.
			if (Strings.isNullOrEmpty(result.error())) {
				return IdePreCommitResult.pending(result.token())
						.addFindings(TrackedFinding67Dto.convertToIdeFindings(result.findings()))
						.addGeneralPaths(uploadedPaths)
						.build();
			}

			// legacy error reporting
			return IdePreCommitResult.finished()
					.addGlobalError("LEGACY_PRE_COMMIT_ERRORS",
							/* NO TRANSLATE */
							result.error(), true)
					.addGeneralPaths(uploadedPaths)
					.build();
		}
	}

	/**
	 * {@link IPreCommitServiceCall} implementation for Melnevo 8.7 or newer based on the {@link PreCommit3Result87Dto}.
	 */
	final class V87 extends PreCommitServiceCallBase<PreCommit3Result87Dto> {

		private V87(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl, "v8.7", PreCommit3Result87Dto.class);
		}

		@Override
		protected IdePreCommitResult convertDto(PreCommit3Result87Dto result, Collection<CodePath> uploadedPaths) {
			// ParseException can only come from parsing an affected path in convertErrorDetails.
			try {
				List<IdePreCommitResult.PreCommitErrorDetail> errors = convertErrorDetails(result.detailedErrors());
				return IdePreCommitResult.pending(result.token())
						.addErrors(errors)
						.addFindings(TrackedFinding67Dto.convertToIdeFindings(result.findings()))
						.addGeneralPaths(uploadedPaths)
						.build();
			} catch (ParseException e) {
				// This should never happen as the server should send  valid CodePaths to the client.
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * Converts server error details in their given order. A null list means no errors and
		 * yields an empty list.
		 */
		private static List<IdePreCommitResult.PreCommitErrorDetail> convertErrorDetails(
				@org.checkerframework.checker.nullness.qual.Nullable List<PreCommit3Result87Dto.PreCommit3ErrorDetail> detailedErrors)
				throws ParseException {
			if (detailedErrors == null) {
				return Collections.emptyList();
			}
			List<IdePreCommitResult.PreCommitErrorDetail> errors = new ArrayList<>();
			for (PreCommit3Result87Dto.PreCommit3ErrorDetail error : detailedErrors) {
				// PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL is spelled incorrectly in some older versions of Melnevo, fix this so that we do not need to have two IDs for this in endpoints.
				String type = error.type;
				// Maps the misspelled type from older servers onto the enum's string form so
				// callers compare against one id.
				if (Objects.equals(type, "PRECOMMIT_BRANCH_NOT_AVILABLE_DURING_POLL")) {
					type = PreCommit3Result87Dto.EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString();
				}
				// Stays null when the server names no affected path. A malformed path throws
				// ParseException.
				CodePath affectedCodePath = null;
				if (error.affectedUniformPath != null) {
					affectedCodePath = CodePath.parse(error.affectedUniformPath);
				}
				errors.add(new IdePreCommitResult.PreCommitErrorDetail(type, error.message, affectedCodePath,
						error.resultsInvalid));
			}
			return errors;
		}
	}
}
