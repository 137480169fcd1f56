/*
 * Sends a list of file paths to the project's auto-prefix-mappings endpoint for one branch, and
 * returns the full file paths of the mappings the server sends back. The static suppliers map ties
 * each server version to an implementation that is built on demand. Here only 6.7 has one. A
 * caller picks the implementation by version and then calls calculateProjectMappings on it.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.ProjectMapping57Dto;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

/**
 * Performs a call which takes available mappings and tries to apply them to the given
 * files.
 */
public sealed interface ICalculateProjectMappingsServiceCall extends IServiceCall
	permits ICalculateProjectMappingsServiceCall.V67 {

	List<String> calculateProjectMappings(String publicProjectId, List<String> files, String branchName)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Each value is a Supplier, so V67 is only constructed when a caller invokes get() on it;
	 * Map.of returns an unmodifiable map.
	 */
	static Map<MelnevoVersion, Supplier<ICalculateProjectMappingsServiceCall>> suppliers(
			OkHttpClient client, URI serverUrl) {
		return Map.of(
				new MelnevoVersion(6, 7), () -> new V67(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase
			implements ICalculateProjectMappingsServiceCall {
		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public List<String> calculateProjectMappings(String publicProjectId, List<String> files,
													 String branchName)
				throws NetworkExceptionBase, ProjectNotFoundException {
			// The project ID goes in as a single path segment, so OkHttp percent-encodes any slash
			// in it, and the branch goes in as a query parameter such as branch=main.
			var url = api("v6.7").addPathSegments("projects")
								 .addPathSegment(publicProjectId)
								 .addPathSegments("auto-prefix-mappings")
								 .addQueryParameter("branch", branchName)
								 .build();
			var requestBody = jsonRequestBody(files);
			var request = httpPostRequest(url, requestBody, APPLICATION_JSON).build();
			var projectMappings = executeForProject(request, publicProjectId, response -> parseJsonResponse(response,
					ProjectMapping57Dto[].class));

			// The result keeps the order of the response array and keeps only fullFilePath of each
			// mapping; toList() returns an unmodifiable list.
			return Arrays.stream(projectMappings).map(dto -> dto.fullFilePath()).toList();
		}
	}
}
