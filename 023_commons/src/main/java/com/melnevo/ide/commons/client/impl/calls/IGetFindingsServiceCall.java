/*
 * Loads the findings, with their count, for one path at one commit of a project. suppliers maps
 * version 6.7 to V67 and 2025.3 to V253. Both send a GET with the same query parameters to
 * findings/list/with-count under their own API prefix, and both report a 404 as
 * ProjectNotFoundException. They differ only in the DTO the JSON is parsed into and the converter
 * that turns it into IdeFindingsWithCount.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.FindingsWithCount56Dto;
import com.melnevo.ide.commons.client.impl.dto.PaginatedFindingsWithCount253Dto;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.config.path.CodePath;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Returns the findings for the given path and commit from the server.
 */
public sealed interface IGetFindingsServiceCall extends IServiceCall
		permits IGetFindingsServiceCall.V253, IGetFindingsServiceCall.V67 {

	IdeFindingsWithCount getFindings(
			String publicProjectId,
			CodePath codePath,
			boolean caseInsensitivePath,
			IdeCommit commit,
			int maxFindings
	) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetFindingsServiceCall>> suppliers(
			OkHttpClient client,
			URI serverUrl
	) {
		// Map.of throws IllegalArgumentException on duplicate keys, so each added implementation
		// needs its own MelnevoVersion key.
		return Map.of(
				new MelnevoVersion(6, 7),
				(Supplier<IGetFindingsServiceCall>) () -> new V67(client, serverUrl),
				new MelnevoVersion(2025, 3),
				(Supplier<IGetFindingsServiceCall>) () -> new V253(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase implements IGetFindingsServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdeFindingsWithCount getFindings(
				String publicProjectId,
				CodePath codePath,
				boolean caseInsensitivePath,
				IdeCommit commit,
				int maxFindings
		) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
			// addPathSegments splits "findings/list/with-count" into three segments, while
			// addPathSegment keeps the project ID as one encoded segment. The all flag is true
			// only for Integer.MAX_VALUE: maxFindings 50 sends max=50 and all=false, while
			// Integer.MAX_VALUE sends max=2147483647 and all=true.
			HttpUrl url = api("v6.7").addPathSegments("projects")
					.addPathSegment(publicProjectId)
					.addPathSegments("findings/list/with-count")
					.addQueryParameter("t", Uris.asCommitTimestamp(commit))
					.addQueryParameter("uniform-path", Uris.asUniformPath(codePath))
					.addQueryParameter("case-insensitive-path", Boolean.toString(caseInsensitivePath))
					.addQueryParameter("max", Integer.toString(maxFindings))
					.addQueryParameter("all", Boolean.toString(maxFindings == Integer.MAX_VALUE))
					.build();

			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			// The 404 named in the call to execute is checked just below, and the response is
			// closed when the block ends.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}

				FindingsWithCount56Dto dto = parseJsonResponse(response, FindingsWithCount56Dto.class);
				// The static converter on the 6.7 DTO builds the result type shared with V253.
				return FindingsWithCount56Dto.convertToIdeFindingsWithCount(dto);
			}
		}
	}

	final class V253 extends OkHttpServiceCallBase implements IGetFindingsServiceCall {

		private V253(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdeFindingsWithCount getFindings(
				String publicProjectId,
				CodePath codePath,
				boolean caseInsensitivePath,
				IdeCommit commit,
				int maxFindings
		) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
			// These are the same parameters as V67 in a different order, with the same all rule;
			// only the v2025.3 prefix differs in the URL.
			HttpUrl url = api("v2025.3").addPathSegments("projects")
					.addPathSegment(publicProjectId)
					.addPathSegments("findings/list/with-count")
					.addQueryParameter("uniform-path", Uris.asUniformPath(codePath))
					.addQueryParameter("case-insensitive-path", Boolean.toString(caseInsensitivePath))
					.addQueryParameter("t", Uris.asCommitTimestamp(commit))
					.addQueryParameter("max", Integer.toString(maxFindings))
					.addQueryParameter("all", Boolean.toString(maxFindings == Integer.MAX_VALUE))
					.build();

			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}

				// The 2025.3 answer is parsed into the paginated DTO, whose own converter produces
				// the same IdeFindingsWithCount type as V67.
				PaginatedFindingsWithCount253Dto dto = parseJsonResponse(response, PaginatedFindingsWithCount253Dto.class);
				return PaginatedFindingsWithCount253Dto.convertToIdeFindingsWithCount(dto);
			}
		}
	}

}
