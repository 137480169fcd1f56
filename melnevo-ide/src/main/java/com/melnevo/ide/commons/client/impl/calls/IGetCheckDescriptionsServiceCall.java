/*
 * Looks up the check description for one finding. It posts the finding's type ID to the project's
 * finding-type-descriptors endpoint and wraps the first descriptor returned in an
 * IdeCheckDescription. Only version 6.7 has an implementation, reached through the suppliers map.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.FindingTypeDescription65Dto;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

/**
 * Performs a call for the given finding, that returns the corresponding check description.
 */
public sealed interface IGetCheckDescriptionsServiceCall extends IServiceCall
	permits IGetCheckDescriptionsServiceCall.V67 {
	IdeCheckDescription getCheckDescription(String publicProjectId,
											IdeFinding finding) throws NetworkExceptionBase, ProjectNotFoundException,
			CheckDescriptionNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetCheckDescriptionsServiceCall>> suppliers(OkHttpClient client,
																					   URI serverUrl) {
		return Map.of(
				new MelnevoVersion(6, 7), () -> new V67(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase implements IGetCheckDescriptionsServiceCall {
		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdeCheckDescription getCheckDescription(String publicProjectId, IdeFinding finding)
				throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException {

			var url = api("v6.7").addPathSegments("projects")
								 .addPathSegment(publicProjectId)
								 .addPathSegments("finding-type-descriptors")
								 .build();
			// The endpoint takes a JSON list of type IDs; only a one-element list is sent here, so
			// a single descriptor is being asked for.
			var jsonBody = jsonRequestBody(List.of(finding.getTypeId()));
			var request = httpPostRequest(url, jsonBody, APPLICATION_JSON).build();
			var descriptions = executeForProject(request, publicProjectId, resp -> parseJsonResponse(
					resp,
					FindingTypeDescription65Dto[].class
			));
			// An empty array means the server returned no descriptor for this type ID. That case
			// becomes a CheckDescriptionNotFoundException instead of a null result, so callers
			// never see an empty description.
			if (descriptions.length == 0) {
				throw new CheckDescriptionNotFoundException(finding.getTypeId());
			}
			// Only the first descriptor is used and any further elements are ignored; the server
			// URL and the type ID are stored alongside the check name and description text.
			return new IdeCheckDescription(
					descriptions[0].checkName(),
					descriptions[0].description(),
					getServerUrl(),
					finding.getTypeId()
			);
		}
	}
}
