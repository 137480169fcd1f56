package com.melnevo.ide.commons.client.impl.calls;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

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
 * Performs pre-commit analysis. First the uploaded changed files are stored, then the pre-commit analysis is scheduled,
 * and finally the result is polled (since pre-commit analysis is asynchronous).
 *
 * <p>
 * Status codes are used as follows:
 * <ul><li>200 an actual pre-commit response, can either mean "still unready" or "ready"</li>
 * <li>404 project is missing</li>
 * </ul>
 * </p>
 */
public sealed interface IPreCommitServiceCall extends IServiceCall permits IPreCommitServiceCall.PreCommitServiceCallBase {

	/**
	 * <p>
	 * Requests a pre-commit3 analysis for the given branch. Uploads the changed files from the workspace and schedules
	 * the analysis.
	 * </p>
	 *
	 * <p>
	 * If successful, will either produce a direct result or a unique token that can then be used by
	 * {@link #pollPreCommit3Result} to determine when the analysis result is available.
	 * </p>
	 *
	 * <p>
	 * The upload data maps each changed file path to its content. A {@code null} value indicates the path is not part
	 * of the current state of the workspace anymore (e.g. deleted). This is sent to the server as {@link PreCommitUploadData67Dto}.
	 * </p>
	 *
	 * @return the result directly or the unique token
	 * @throws ProjectNotFoundException if the HTTP status code {@link java.net.HttpURLConnection#HTTP_NOT_FOUND} is
	 *                                  returned from the server
	 */
	IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
			Map<CodePath, @Nullable String> uploadData) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Polls the server for a pre-commit3 analysis result corresponding to the given token.
	 *
	 * @return the result
	 * @throws ProjectNotFoundException if the HTTP status code {@link java.net.HttpURLConnection#HTTP_NOT_FOUND} is
	 *                                  returned from the server
	 */
	IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token, Collection<CodePath> allUploadedPaths)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Clears the data associated with the given commit and branch on the server.
	 *
	 * @return true if the branch was successfully cleared, false otherwise
	 * @throws ProjectNotFoundException if the HTTP status code {@link java.net.HttpURLConnection#HTTP_NOT_FOUND} is
	 *                                  returned from the server
	 */
	boolean clearPreCommitBranch(String publicProjectId, String commit, String branch)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns all factories per supported Melnevo version.
	 */
	static Map<MelnevoVersion, Supplier<IPreCommitServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		// Keys are the first server version each implementation supports. The registry later picks
		// the highest key not above the server version: 6.7 up to 8.6 gets V67, 8.7 and later get
		// V87. Map.of throws on a duplicate key.
		return Map.of(
				new MelnevoVersion(6, 7), () -> new V67(client, serverUrl),
				new MelnevoVersion(8, 7), () -> new V87(client, serverUrl)
		);
	}

	/** The OkHttp implementation. */
	abstract sealed class PreCommitServiceCallBase<D> extends OkHttpServiceCallBase implements IPreCommitServiceCall
			permits V67, V87 {

		/**
		 * Used as the version path segment after "api", e.g. "v6.7", so all three calls of one
		 * instance hit the same API version.
		 */
		private final String apiVersion;
		/**
		 * Kept because the type argument D is erased at runtime, and Jackson needs the concrete
		 * DTO class to parse the response.
		 */
		private final Class<D> dtoClass;

		private PreCommitServiceCallBase(OkHttpClient client, URI serverUrl, String apiVersion, Class<D> dtoClass) {
			super(client, serverUrl);
			this.apiVersion = Objects.requireNonNull(apiVersion);
			this.dtoClass = Objects.requireNonNull(dtoClass);
		}

		/**
		 * Maps the version-specific response DTO to the shared result. uploadedPaths is attached
		 * so the result covers every path sent, including deleted ones.
		 */
		protected abstract IdePreCommitResult convertDto(D result, Collection<CodePath> uploadedPaths);

		@Override
		public final IdePreCommitResult requestPreCommit3Result(
				String publicProjectId, String branch, Map<CodePath, @Nullable String> uploadData
		) throws NetworkExceptionBase, ProjectNotFoundException {
			// Builds api/{version}/projects/{id}/pre-commit3?branch=..., with the project id added
			// as a single encoded segment.
			var url = api(apiVersion)
					.addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("pre-commit3").addQueryParameter("branch", branch).build();
			var body = jsonRequestBody(PreCommitUploadData67Dto.fromUploadData(uploadData));
			var request = httpPutRequest(url, body, APPLICATION_JSON).build();
			// Allowing 404 makes execute return that response instead of throwing a generic
			// HttpException, so it can be reported as ProjectNotFoundException. The response is
			// closed on every path.
			try (var response = execute(request, HTTP_NOT_FOUND)) {
				if (response.code() == HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				// keySet includes paths whose upload value is null, so deleted files also count as
				// uploaded paths.
				return convertDto(parseJsonResponse(response, dtoClass), uploadData.keySet());
			}
		}

		@Override
		public final IdePreCommitResult pollPreCommit3Result(
				String publicProjectId, String token, Collection<CodePath> allUploadedPaths
		) throws NetworkExceptionBase, ProjectNotFoundException {
			var url = api(apiVersion)
					.addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("pre-commit3").addPathSegment(token).build();
			var request = httpGetRequest(url, APPLICATION_JSON).build();
			try (var response = execute(request, HTTP_NOT_FOUND)) {
				if (response.code() == HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				// The poll request carries no upload data, so the caller must pass the same paths
				// it uploaded in the request call.
				return convertDto(parseJsonResponse(response, dtoClass), allUploadedPaths);
			}
		}

		@Override
		public final boolean clearPreCommitBranch(
				String publicProjectId, String commit, String branch
		) throws NetworkExceptionBase, ProjectNotFoundException {
			var url = api(apiVersion)
					.addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("pre-commit3").addQueryParameter("commit", commit)
					.addQueryParameter("branch", branch).build();
			// DELETE sends no Accept header, only Prefer: response=minimal; just the status code
			// is used.
			var request = httpDeleteRequest(url).build();
			try (var response = execute(request, HTTP_NOT_FOUND)) {
				if (response.code() == HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				// Any other unsuccessful status has already been thrown by execute before this
				// point.
				return response.isSuccessful();
			}
		}

	}

	/** The 6.7 API implementation. */
	final class V67 extends PreCommitServiceCallBase<PreCommit3Result67Dto> {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl, "v6.7", PreCommit3Result67Dto.class);
		}

		@Override
		protected IdePreCommitResult convertDto(PreCommit3Result67Dto result, Collection<CodePath> uploadedPaths) {
			// In 6.7 a non-empty error string ends the analysis: the result is finished, carries
			// only the global error and drops token and findings.
			if (!Strings.isNullOrEmpty(result.error())) {
				return IdePreCommitResult.finished()
						.addGlobalError("LEGACY_PRE_COMMIT_ERRORS", result.error(), true)
						.addGeneralPaths(uploadedPaths).build();
			}
			return IdePreCommitResult.pending(result.token())
					.addFindings(TrackedFinding67Dto.convertToIdeFindings(result.findings()))
					.addGeneralPaths(uploadedPaths).build();
		}

	}

	/** The 8.7 API implementation. */
	final class V87 extends PreCommitServiceCallBase<PreCommit3Result87Dto> {

		private V87(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl, "v8.7", PreCommit3Result87Dto.class);
		}

		@Override
		protected IdePreCommitResult convertDto(PreCommit3Result87Dto result, Collection<CodePath> uploadedPaths) {
			try {
				// One unparsable affected path aborts the conversion of the whole response, not
				// just that error.
				var errors = convertErrorDetails(result.detailedErrors());
				return IdePreCommitResult
						.pending(result.token())
						.addErrors(errors)
						.addFindings(TrackedFinding67Dto.convertToIdeFindings(result.findings()))
						.addGeneralPaths(uploadedPaths).build();
			} catch (ParseException e) {
				// Wrapped unchecked, so a malformed path reaches callers as
				// IllegalArgumentException rather than a NetworkExceptionBase.
				throw new IllegalArgumentException(e);
			}
		}

		private static List<IdePreCommitResult.PreCommitErrorDetail> convertErrorDetails(
				@Nullable List<PreCommit3Result87Dto.PreCommit3ErrorDetail> detailedErrors
		) throws ParseException {
			// A missing error list is treated the same as no errors.
			if (detailedErrors == null) {
				return Collections.emptyList();
			}

			var errors = new ArrayList<IdePreCommitResult.PreCommitErrorDetail>();
			for (var error : detailedErrors) {
				var type = error.type;
				// The server may send this type with the "AVILABLE" spelling; it is rewritten to
				// the enum constant's name so consumers only ever see one spelling.
				if (Objects.equals(type, "PRECOMMIT_BRANCH_NOT_AVILABLE_DURING_POLL")) {
					type = PreCommit3Result87Dto.EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString();
				}
				CodePath affectedCodePath = null;
				// Errors without a uniform path are not tied to a file, and their code path stays
				// null.
				if (error.affectedUniformPath != null) {
					affectedCodePath = CodePath.parse(error.affectedUniformPath);
				}
				errors.add(new IdePreCommitResult.PreCommitErrorDetail(type, error.message, affectedCodePath, error.resultsInvalid));
			}

			return errors;
		}

	}

}
