/*
 * Looks up the check name and description behind a finding's type. The single implementation, V67,
 * posts a JSON list holding the finding's type ID to the project's finding-type-descriptors
 * endpoint. It maps a 404 to ProjectNotFoundException and an empty answer to
 * CheckDescriptionNotFoundException. Otherwise it builds an IdeCheckDescription from the first
 * entry plus this call's server URL.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.FindingTypeDescription65Dto;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Returns the check description for a check, for which a finding was raised.
 */
public sealed interface IGetCheckDescriptionsServiceCall extends IServiceCall
		permits IGetCheckDescriptionsServiceCall.V67 {

	IdeCheckDescription getCheckDescription(String publicProjectId, IdeFinding finding) throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetCheckDescriptionsServiceCall>> suppliers(
			OkHttpClient client,
			URI serverUrl
	) {
		return Map.of(
				new MelnevoVersion(6, 7),
				(Supplier<IGetCheckDescriptionsServiceCall>) () -> new V67(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase implements IGetCheckDescriptionsServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public IdeCheckDescription getCheckDescription(String publicProjectId, IdeFinding finding) throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException {
			HttpUrl url = api("v6.7").addPathSegments("projects")
					.addPathSegment(publicProjectId)
					.addPathSegments("finding-type-descriptors")
					.build();

			// The endpoint takes a list of type IDs, so the single ID is wrapped with List.of to
			// send a JSON array of one element.
			Request request = httpPostRequest(url, jsonRequestBody(List.of(finding.getTypeId())), APPLICATION_JSON).build();
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				
				FindingTypeDescription65Dto[] dto = parseJsonResponse(response, FindingTypeDescription65Dto[].class);
				// An empty array means no descriptor came back for this type ID; checking first
				// keeps dto[0] from throwing ArrayIndexOutOfBoundsException.
				if (dto.length == 0) {
					throw new CheckDescriptionNotFoundException(finding.getTypeId());
				}

				// Only the first entry is read, since a single ID was sent, and the server URL is
				// stored with the description.
				return new IdeCheckDescription(dto[0].checkName(), dto[0].description(), getServerUrl());
			}
		}
	}

}
