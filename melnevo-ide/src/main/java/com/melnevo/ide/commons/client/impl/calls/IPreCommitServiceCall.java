/*
 * Uploads changed file contents to a server for pre-commit analysis, polls for the result and
 * clears the pre-commit branch, with one implementation per server range. suppliers keys them by
 * minimum version 6.7, 8.7, 2026.2 and 2026.8. They differ in API prefix, in result DTO (the 6.7
 * format for V67, the 8.7 format for the others) and in how reset is handled.
 * requestPreCommit3Result sends a PUT with the upload data, pollPreCommit3Result fetches results
 * by token and clearPreCommitBranch sends a DELETE. The static helpers at the end build the three
 * URLs that all versions share.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.PreCommit3Result67Dto;
import com.melnevo.ide.commons.client.impl.dto.PreCommit3Result87Dto;
import com.melnevo.ide.commons.client.impl.dto.PreCommitUploadData67Dto;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.checkerframework.checker.nullness.qual.Nullable;

public sealed interface IPreCommitServiceCall extends IServiceCall
		permits IPreCommitServiceCall.V67, IPreCommitServiceCall.V87, IPreCommitServiceCall.V262,
		IPreCommitServiceCall.V268 {

	/**
	 * uploadData maps each path to a possibly null content string, and its key set is passed to
	 * the result conversion as the uploaded paths. For reset, V67 and V87 throw, V262 clears the
	 * branch first and V268 forwards the flag.
	 */
	IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
			Map<CodePath, @Nullable String> uploadData, boolean reset) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * allUploadedPaths is handed to the result conversion in place of an upload map, since polling
	 * sends no file data.
	 */
	IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token,
			Collection<CodePath> allUploadedPaths) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * The result is the isSuccessful flag of the DELETE reply, which is true only for a 2xx
	 * status.
	 */
	boolean clearPreCommitBranch(String publicProjectId, String branch) throws NetworkExceptionBase,
			ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<IPreCommitServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		return Map.of(new MelnevoVersion(6, 7), () -> new V67(client, serverUrl), // Melnevo 6.7+
				new MelnevoVersion(8, 7), () -> new V87(client, serverUrl), // Melnevo 8.7+
				new MelnevoVersion(2026, 2), () -> new V262(client, serverUrl), // Melnevo 2026.2+
				new MelnevoVersion(2026, 8), () -> new V268(client, serverUrl) // Melnevo 2026.8+
		);
	}

	/** Melnevo 6.7+ */
	final class V67 extends OkHttpServiceCallBase implements IPreCommitServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
		                                                  Map<CodePath, @Nullable String> uploadData,
		                                                  boolean reset) throws NetworkExceptionBase,
				ProjectNotFoundException {
			// A true reset throws ApiNotSupportedException before any network call, since this
			// version offers no way to reset.
			checkResetNotRequested(reset, getServerUrl());
			// false keeps the reset parameter off the URL.
			HttpUrl url = requestLegacyPreCommit3AnalysisUrl(api("v6.7"), publicProjectId, branch, false);
			RequestBody body = jsonRequestBody(PreCommitUploadData67Dto.fromUploadData(uploadData));
			Request request = httpPutRequest(url, body, APPLICATION_JSON).build();
			PreCommit3Result67Dto dto = executeForProject(request, publicProjectId, response ->
					parseJsonResponse(response, PreCommit3Result67Dto.class)
			);
			// Converted with the 6.7 result DTO, while the later versions use the 8.7 one; the
			// upload map's keys serve as the uploaded paths.
			return PreCommit3Result67Dto.convertToIdePreCommitResult(dto, uploadData.keySet());
		}

		@Override
		public IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token,
				Collection<CodePath> allUploadedPaths) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = pollLegacyPreCommit3ResultsUrl(api("v6.7"), publicProjectId, token);
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			PreCommit3Result67Dto dto = executeForProject(request, publicProjectId, response ->
					parseJsonResponse(response, PreCommit3Result67Dto.class)
			);
			return PreCommit3Result67Dto.convertToIdePreCommitResult(dto, allUploadedPaths);
		}

		@Override
		public boolean clearPreCommitBranch(String publicProjectId, String branch) throws NetworkExceptionBase,
				ProjectNotFoundException {
			HttpUrl url = clearLegacyPreCommit3BranchUrl(api("v6.7"), publicProjectId, branch);
			Request request = httpDeleteRequest(url).build();
			// Only the status is looked at through isSuccessful; the body is not parsed.
			return executeForProject(request, publicProjectId, Response::isSuccessful);
		}
	}

	/** Melnevo 8.7+ */
	final class V87 extends OkHttpServiceCallBase implements IPreCommitServiceCall {

		private V87(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
		                                                  Map<CodePath, @Nullable String> uploadData,
		                                                  boolean reset) throws NetworkExceptionBase,
				ProjectNotFoundException {
			checkResetNotRequested(reset, getServerUrl());
			HttpUrl url = requestLegacyPreCommit3AnalysisUrl(api("v8.7"), publicProjectId, branch, false);
			RequestBody body = jsonRequestBody(PreCommitUploadData67Dto.fromUploadData(uploadData));
			Request request = httpPutRequest(url, body, APPLICATION_JSON).build();
			// From this version on, results are parsed with the 8.7 DTO, while the upload body
			// keeps the 6.7 format.
			PreCommit3Result87Dto dto = executeForProject(request, publicProjectId, response ->
					parseJsonResponse(response, PreCommit3Result87Dto.class)
			);
			return PreCommit3Result87Dto.convertToIdePreCommitResult(dto, uploadData.keySet());
		}

		@Override
		public IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token,
				Collection<CodePath> allUploadedPaths) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = pollLegacyPreCommit3ResultsUrl(api("v8.7"), publicProjectId, token);
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			PreCommit3Result87Dto dto = executeForProject(request, publicProjectId, response ->
					parseJsonResponse(response, PreCommit3Result87Dto.class)
			);
			return PreCommit3Result87Dto.convertToIdePreCommitResult(dto, allUploadedPaths);
		}

		@Override
		public boolean clearPreCommitBranch(String publicProjectId, String branch) throws NetworkExceptionBase,
				ProjectNotFoundException {
			HttpUrl url = clearLegacyPreCommit3BranchUrl(api("v8.7"), publicProjectId, branch);
			Request request = httpDeleteRequest(url).build();
			return executeForProject(request, publicProjectId, Response::isSuccessful);
		}
	}

	/**
	 * Melnevo 2026.2+ - Resetting is done by clearing the branch before the request.
	 */
	final class V262 extends OkHttpServiceCallBase implements IPreCommitServiceCall {

		private V262(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
		                                                  Map<CodePath, @Nullable String> uploadData, boolean reset) throws NetworkExceptionBase,
				ProjectNotFoundException {
			// Reset is done through a separate DELETE before the upload, and the upload follows
			// whatever that call returns.
			if (reset) {
				clearPreCommitBranch(publicProjectId, branch);
			}
			// false is passed here because a requested reset was already carried out by the clear
			// above.
			HttpUrl url = requestLegacyPreCommit3AnalysisUrl(api("v2026.2"), publicProjectId, branch, false);
			RequestBody body = jsonRequestBody(PreCommitUploadData67Dto.fromUploadData(uploadData));
			Request request = httpPutRequest(url, body, APPLICATION_JSON).build();
			PreCommit3Result87Dto dto = executeForProject(request, publicProjectId, response ->
					parseJsonResponse(response, PreCommit3Result87Dto.class)
			);
			return PreCommit3Result87Dto.convertToIdePreCommitResult(dto, uploadData.keySet());
		}

		@Override
		public IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token,
				Collection<CodePath> allUploadedPaths) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = pollLegacyPreCommit3ResultsUrl(api("v2026.2"), publicProjectId, token);
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			PreCommit3Result87Dto dto = executeForProject(request, publicProjectId, response ->
					parseJsonResponse(response, PreCommit3Result87Dto.class)
			);
			return PreCommit3Result87Dto.convertToIdePreCommitResult(dto, allUploadedPaths);
		}

		@Override
		public boolean clearPreCommitBranch(String publicProjectId, String branch) throws NetworkExceptionBase,
				ProjectNotFoundException {
			HttpUrl url = clearLegacyPreCommit3BranchUrl(api("v2026.2"), publicProjectId, branch);
			Request request = httpDeleteRequest(url).build();
			return executeForProject(request, publicProjectId, Response::isSuccessful);
		}
	}

	/** Melnevo 2026.8+ - The reset flag is passed on to the server. */
	final class V268 extends OkHttpServiceCallBase implements IPreCommitServiceCall {

		private V268(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
		                                                  Map<CodePath, @Nullable String> uploadData, boolean reset) throws NetworkExceptionBase,
				ProjectNotFoundException {
			// The reset flag goes to the server as reset=true, so this version needs no separate
			// clear call.
			HttpUrl url = requestLegacyPreCommit3AnalysisUrl(api("v2026.8"), publicProjectId, branch, reset);
			RequestBody body = jsonRequestBody(PreCommitUploadData67Dto.fromUploadData(uploadData));
			Request request = httpPutRequest(url, body, APPLICATION_JSON).build();
			PreCommit3Result87Dto dto = executeForProject(request, publicProjectId, response ->
					parseJsonResponse(response, PreCommit3Result87Dto.class)
			);
			return PreCommit3Result87Dto.convertToIdePreCommitResult(dto, uploadData.keySet());
		}

		@Override
		public IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token,
				Collection<CodePath> allUploadedPaths) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = pollLegacyPreCommit3ResultsUrl(api("v2026.8"), publicProjectId, token);
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			PreCommit3Result87Dto dto = executeForProject(request, publicProjectId, response ->
					parseJsonResponse(response, PreCommit3Result87Dto.class)
			);
			return PreCommit3Result87Dto.convertToIdePreCommitResult(dto, allUploadedPaths);
		}

		@Override
		public boolean clearPreCommitBranch(String publicProjectId, String branch) throws NetworkExceptionBase,
				ProjectNotFoundException {
			HttpUrl url = clearLegacyPreCommit3BranchUrl(api("v2026.8"), publicProjectId, branch);
			Request request = httpDeleteRequest(url).build();
			return executeForProject(request, publicProjectId, Response::isSuccessful);
		}
	}

	/**
	 * Names 2026.2 as the version needed for resetting, the lowest key in suppliers whose
	 * implementation does not call this check.
	 */
	private static void checkResetNotRequested(boolean reset,
			URI serverUrl) throws ApiNotSupportedException {
		if (reset) {
			throw new ApiNotSupportedException(serverUrl, new MelnevoVersion(2026, 2),
					"Resetting the pre-commit branch is not supported");
		}
	}

	/**
	 * The api builder is changed in place, so each caller passes a fresh one from api(...).
	 * addPathSegment encodes the project id as one segment, so a slash in it is escaped rather
	 * than splitting the path. For project p, branch main and reset true, the result ends in
	 * projects/p/pre-commit3?branch=main&reset=true; with false, the reset parameter is left off.
	 */
	private static HttpUrl requestLegacyPreCommit3AnalysisUrl(HttpUrl.Builder api, String publicProjectId, String branch,
			boolean reset) {
		HttpUrl.Builder urlBuilder = api.addPathSegments("projects").addPathSegment(publicProjectId)
				.addPathSegments("pre-commit3").addQueryParameter("branch", branch);
		if (reset) {
			urlBuilder.addQueryParameter("reset", "true");
		}
		return urlBuilder.build();
	}

	/**
	 * The token becomes the last path segment, giving projects/p/pre-commit3/<token>.
	 */
	private static HttpUrl pollLegacyPreCommit3ResultsUrl(HttpUrl.Builder api, String publicProjectId, String token) {
		return api.addPathSegments("projects").addPathSegment(publicProjectId).addPathSegments("pre-commit3")
				.addPathSegment(token).build();
	}

	/**
	 * Same path and branch parameter as the request URL but never a reset flag; only the HTTP
	 * method, DELETE instead of PUT, tells the two apart.
	 */
	private static HttpUrl clearLegacyPreCommit3BranchUrl(HttpUrl.Builder api, String publicProjectId, String branch) {
		return api.addPathSegments("projects").addPathSegment(publicProjectId).addPathSegments("pre-commit3")
				.addQueryParameter("branch", branch).build();
	}
}
