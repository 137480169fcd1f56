/*
 * Asks the v6.7 API whether a code path exists at the head of a branch, and whether it is a file
 * or a folder. suppliers keys a factory for the single implementation by version 6.7. That
 * implementation encodes the branch head as a commit timestamp and the code path as a uniform
 * path, and requests a plain-text answer. It maps a 404 to ProjectNotFoundException and converts
 * the returned word into a resource type.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.config.path.CodePath;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Determines whether a uniform path exists on the server as a file or a folder.
 */
public sealed interface IGetResourceTypeServiceCall extends IServiceCall permits IGetResourceTypeServiceCall.V67 {

	static Map<MelnevoVersion, Supplier<IGetResourceTypeServiceCall>> suppliers(OkHttpClient okHttpClient,
			URI serverUrl) {
		return Map.of(
			new MelnevoVersion(6, 7), () -> new V67(okHttpClient, serverUrl)
		);
	}

	EResourceType getResourceType(String publicProjectId, @Nullable String branch, CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/** Implementation for Melnevo v6.7. */
	final class V67 extends OkHttpServiceCallBase implements IGetResourceTypeServiceCall {
		private V67(OkHttpClient okHttpClient, URI serverUrl) {
			super(okHttpClient, serverUrl);
		}

		@Override
		@SneakyThrows
		public EResourceType getResourceType(String publicProjectId, @Nullable String branch, CodePath codePath)
				throws NetworkExceptionBase, ProjectNotFoundException {
			// branch may be null here and is passed to IdeCommit.head unchanged. The commit it
			// names is decided there, not in this call.
			HttpUrl url = api("v6.7")
				.addPathSegments("projects")
				.addPathSegment(publicProjectId)
				.addPathSegments("resource-type")
				.addQueryParameter("t", Uris.asCommitTimestamp(IdeCommit.head(branch)))
				.addQueryParameter("uniform-path", Uris.asUniformPath(codePath))
				.build();

			// Plain text is requested because the answer is parsed as a bare word rather than as
			// JSON.
			Request request = httpGetRequest(url, TEXT_PLAIN).build();

			// Every 404 is reported as a missing project; this method has no separate case for a
			// missing branch.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				String resourceTypeDto = parsePlainTextResponse(response);
				return convertResourceTypeDto(resourceTypeDto);
			}
		}

		/**
		 * Matching is exact and case-sensitive. FILE becomes FILE and CONTAINER becomes FOLDER,
		 * while any other text, such as "file", becomes UNKNOWN rather than causing a failure.
		 */
		private static EResourceType convertResourceTypeDto(String resourceTypeDto) {
			return switch (resourceTypeDto) {
				case "FILE" -> EResourceType.FILE;
				case "CONTAINER" -> EResourceType.FOLDER;
				default -> EResourceType.UNKNOWN;
			};
		}
	}
}
