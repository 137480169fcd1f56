/*
 * Asks the project's v6.7 default-branch endpoint for the default branch name and returns the
 * response body read as plain text. Version 6.7 is the only key in the suppliers map.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

/**
 * Performs a call which returns the default branch name for the given project.
 */
public sealed interface IGetDefaultBranchServiceCall extends IServiceCall
	permits IGetDefaultBranchServiceCall.V67 {
	String getDefaultBranch(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetDefaultBranchServiceCall>> suppliers(
			OkHttpClient client, URI serverUrl) {
		return Map.of(
				new MelnevoVersion(6, 7), () -> new V67(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase
			implements IGetDefaultBranchServiceCall {
		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public String getDefaultBranch(String publicProjectId)
				throws NetworkExceptionBase, ProjectNotFoundException {
			var url = api("v6.7").addPathSegments("projects")
								 .addPathSegment(publicProjectId)
								 .addPathSegments("default-branch")
								 .build();
			// The accepted type is TEXT_PLAIN because the result is read with
			// parsePlainTextResponse rather than a JSON parser.
			var request = httpGetRequest(url, TEXT_PLAIN).build();
			return executeForProject(request, publicProjectId, this::parsePlainTextResponse);
		}
	}
}
