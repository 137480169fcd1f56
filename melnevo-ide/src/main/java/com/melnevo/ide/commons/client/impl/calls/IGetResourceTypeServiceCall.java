/*
 * Asks a 6.7+ server whether a code path at the head of a branch is a file or a folder. suppliers
 * registers V67 for version 6.7. V67 sends a GET carrying the head commit timestamp and the
 * uniform path, reads the plain-text answer and maps it onto EResourceType.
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

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.checkerframework.checker.nullness.qual.Nullable;

public sealed interface IGetResourceTypeServiceCall extends IServiceCall permits IGetResourceTypeServiceCall.V67 {

	EResourceType getResourceType(String publicProjectId, @Nullable String branch, CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetResourceTypeServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		return Map.of(new MelnevoVersion(6, 7), () -> new V67(client, serverUrl));
	}

	/** Melnevo 6.7+ */
	final class V67 extends OkHttpServiceCallBase implements IGetResourceTypeServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public EResourceType getResourceType(String publicProjectId, @Nullable String branch, CodePath codePath)
				throws NetworkExceptionBase, ProjectNotFoundException {
			// The t parameter is the timestamp of IdeCommit.head(branch), and branch may be null
			// by its annotation. The code path is sent in uniform form as uniform-path.
			HttpUrl url = api("v6.7").addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("resource-type").addQueryParameter("t", Uris.asCommitTimestamp(IdeCommit.head(branch)))
					.addQueryParameter("uniform-path", Uris.asUniformPath(codePath)).build();
			Request request = httpGetRequest(url, TEXT_PLAIN).build();
			String dto = executeForProject(request, publicProjectId, this::parsePlainTextResponse);
			return convertResourceTypeDto(dto);
		}

		/**
		 * Matching is exact and case-sensitive. "FILE" gives FILE and "CONTAINER" gives FOLDER.
		 * Anything else, such as "file" or an empty body, gives UNKNOWN instead of failing.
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
