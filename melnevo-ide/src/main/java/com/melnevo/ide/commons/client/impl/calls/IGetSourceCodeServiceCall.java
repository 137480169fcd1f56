/*
 * Fetches the content of one file of a project at a given commit with an HTTP GET and returns the
 * response body as plain text. The sealed interface maps each supported server API version to a
 * supplier of its implementation, and version 6.7 is the only entry, so callers choose a supplier
 * from that map to get V67. V67 assembles the URL and hands execution to its base class.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Performs a call which returns the content of a file of the given project at the given commit.
 */
public sealed interface IGetSourceCodeServiceCall extends IServiceCall
	permits IGetSourceCodeServiceCall.V67 {
	/**
	 * Returns the file's content, taken as the plain text body of the response.
	 */
	String getSourceCode(String publicProjectId, String uniformPath, CommitDescriptor commit)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Each supplier builds its implementation only when called, so only the chosen version is
	 * created; the returned map is immutable.
	 */
	static Map<MelnevoVersion, Supplier<IGetSourceCodeServiceCall>> suppliers(
			OkHttpClient client, URI serverUrl) {
		return Map.of(
				new MelnevoVersion(6, 7), () -> new V67(client, serverUrl)
		);
	}

	final class V67 extends OkHttpServiceCallBase
			implements IGetSourceCodeServiceCall {
		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public String getSourceCode(String publicProjectId, String uniformPath, CommitDescriptor commit)
				throws NetworkExceptionBase, ProjectNotFoundException {
			// uniformPath is added with addPathSegments, so its slashes split it into several
			// segments, e.g. "src/a/B.java" gives three, while the project ID stays one segment;
			// the commit goes into the "t" query parameter.
			var url = api("v6.7").addPathSegments("projects")
								 .addPathSegment(publicProjectId)
								 .addPathSegments("source-code-download")
								 .addPathSegments(uniformPath)
								 .addQueryParameter("t", commit.toServiceCallFormat())
								 .build();
			var request = httpGetRequest(url, TEXT_PLAIN).build();
			// Execution and error handling are left to the base class, which gets the project ID
			// as well; the body is parsed as plain text, as the TEXT_PLAIN type of the request
			// suggests.
			return executeForProject(request, publicProjectId, this::parsePlainTextResponse);
		}
	}
}
