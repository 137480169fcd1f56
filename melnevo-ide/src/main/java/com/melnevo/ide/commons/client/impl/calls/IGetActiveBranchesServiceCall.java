/*
 * Fetches the branches of one project from the v6.7 branches endpoint and returns the live branch
 * names as a set. The suppliers map offers V67 for server version 6.7 only. Because V67 has a
 * private constructor, instances are only created through that supplier.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.BranchesInfo65Dto;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

/**
 * Performs a call which returns the active branches of the given project.
 */
public sealed interface IGetActiveBranchesServiceCall extends IServiceCall
	permits IGetActiveBranchesServiceCall.V67 {
	Set<String> getActiveBranches(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetActiveBranchesServiceCall>> suppliers(
			OkHttpClient client, URI serverUrl) {
		return Map.of(
				new MelnevoVersion(6, 7), () -> new V67(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase
			implements IGetActiveBranchesServiceCall {
		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public Set<String> getActiveBranches(String publicProjectId)
				throws NetworkExceptionBase, ProjectNotFoundException {
			var url = api("v6.7").addPathSegments("projects")
								 .addPathSegment(publicProjectId)
								 .addPathSegments("branches")
								 .build();
			var request = httpGetRequest(url, APPLICATION_JSON).build();

			var branchesInfo = executeForProject(request, publicProjectId, response -> parseJsonResponse(
					response,
					BranchesInfo65Dto.class
			));

			// Set.copyOf removes duplicate branch names and returns an unmodifiable set; it throws
			// NullPointerException if liveBranches() is null or contains a null.
			return Set.copyOf(branchesInfo.liveBranches());
		}
	}
}
