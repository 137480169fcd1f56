/*
 * Fetches the findings, with their count, for one file at one commit, in two variants chosen by
 * server version. The suppliers map holds V67 for 6.7 and V253 for 2025.3. Both build the same
 * findings/list/with-count request from the path, case-insensitivity flag, commit timestamp and
 * limit. They differ only in the API version prefix and in the response DTO they parse. Each DTO
 * has its own static converter to the shared IdeFindingsWithCount result.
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

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

/**
 * Performs a call which returns the findings for the given file.
 */
public sealed interface IGetFindingsServiceCall extends IServiceCall
	permits IGetFindingsServiceCall.V67,
	IGetFindingsServiceCall.V253 {

	IdeFindingsWithCount getFindings(
			String projectId,
			CodePath codePath,
			boolean caseInsensitivePath,
			IdeCommit commit,
			int maxFindings
	) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Both versions are distinct keys; Map.of would throw IllegalArgumentException if two keys
	 * were equal.
	 */
	static Map<MelnevoVersion, Supplier<IGetFindingsServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		return Map.of(
				new MelnevoVersion(6, 7), () -> new V67(client, serverUrl),
				new MelnevoVersion(2025, 3), () -> new V253(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase
			implements IGetFindingsServiceCall {
		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdeFindingsWithCount getFindings(
				String projectId,
				CodePath codePath,
				boolean caseInsensitivePath,
				IdeCommit commit,
				int maxFindings
		)
				throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
			// The all flag is derived from maxFindings. Integer.MAX_VALUE sends max=2147483647 and
			// all=true, while 50 sends max=50 and all=false. The commit is encoded by
			// Uris.asCommitTimestamp and the file path by Uris.asUniformPath.
			var url = api("v6.7").addPathSegments("projects")
								 .addPathSegment(projectId)
								 .addPathSegments("findings/list/with-count")
								 .addQueryParameter("t", Uris.asCommitTimestamp(commit))
								 .addQueryParameter("uniform-path", Uris.asUniformPath(codePath))
								 .addQueryParameter("case-insensitive-path", Boolean.toString(caseInsensitivePath))
								 .addQueryParameter("max", Integer.toString(maxFindings))
								 .addQueryParameter("all", Boolean.toString(maxFindings == Integer.MAX_VALUE))
								 .build();
			var request = httpGetRequest(url, APPLICATION_JSON).build();
			// executeForProject receives the project ID together with the request and a lambda
			// that parses the response body into FindingsWithCount56Dto.
			var findingsWithCount56Dto = executeForProject(
					request,
					projectId,
					response -> parseJsonResponse(
							response,
							FindingsWithCount56Dto.class
					)
			);
			// The DTO's static converter maps the 6.7 response shape into the version-independent
			// result type.
			return FindingsWithCount56Dto.convertToIdeFindingsWithCount(findingsWithCount56Dto);
		}
	}

	final class V253 extends OkHttpServiceCallBase
			implements IGetFindingsServiceCall {
		private V253(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdeFindingsWithCount getFindings(
				String projectId,
				CodePath codePath,
				boolean caseInsensitivePath,
				IdeCommit commit,
				int maxFindings
		)
				throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
			// V253 sends the same query parameters as V67, only in a different order and under the
			// v2025.3 prefix. The all=true rule for maxFindings equal to Integer.MAX_VALUE
			// therefore applies here too.
			var url = api("v2025.3")
					.addPathSegments("projects")
					.addPathSegment(projectId)
					.addPathSegments("findings/list/with-count")
					.addQueryParameter("uniform-path", Uris.asUniformPath(codePath))
					.addQueryParameter("case-insensitive-path", Boolean.toString(caseInsensitivePath))
					.addQueryParameter("t", Uris.asCommitTimestamp(commit))
					.addQueryParameter("max", Integer.toString(maxFindings))
					.addQueryParameter("all", Boolean.toString(maxFindings == Integer.MAX_VALUE))
					.build();
			var request = httpGetRequest(url, APPLICATION_JSON).build();
			// The response is parsed as PaginatedFindingsWithCount253Dto, so this variant expects
			// a different body shape from V67 even though the request is equivalent.
			var paginatedFindingsWithCount253Dto = executeForProject(
					request,
					projectId,
					response -> parseJsonResponse(
							response,
							PaginatedFindingsWithCount253Dto.class
					)
			);
			// Conversion goes through this DTO's own static method, so callers get the same
			// IdeFindingsWithCount type whichever version answered.
			return PaginatedFindingsWithCount253Dto.convertToIdeFindingsWithCount(paginatedFindingsWithCount253Dto);
		}
	}
}
