/*
 * Builds a browser URL of the form server/metrics.html#/project/path for a remote resource. When
 * the resource has a branch, a t= parameter holds the branch head timestamp. When a line range is
 * given, a selection= parameter holds the first line, or first-last for a range.
 */
package com.melnevo.ide.commons.mappings;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.findings.LineRange;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;

import java.net.URI;

/**
 * Creates browser urls to resources on a Melnevo server.
 */
public class MappingUris {

	/**
	 * Creates a browser url as Java URI.
	 */
	public static URI createUri(RemoteResourceReference remoteResource) {
		return createUri(remoteResource, LineRange.unspecified());
	}

	/**
	 * Creates a browser url to a line of code as Java URI.
	 */
	public static URI createUri(RemoteResourceReference remoteResource, LineRange lineRange) {
		// A line selection is only valid for a file, so passing a folder with a specified range
		// throws IllegalArgumentException.
		if (lineRange.isSpecified()) {
			Preconditions.checkArgument(!remoteResource.isFolder());
		}

		URI serverUrl = remoteResource.getServerUrl();
		StringBuilder uri = new StringBuilder(serverUrl.toString());
		// Makes sure exactly one slash separates the server URL from metrics.html, whether or not
		// the configured URL ends with one.
		if (uri.charAt(uri.length() - 1) != '/') {
			uri.append('/');
		}

		uri.append("metrics.html").append('#');
		uri.append('/').append(Uris.encodePathSegment(remoteResource.getMelnevoProject()));
		uri.append('/').append(Uris.encodePathSegments(remoteResource.getUniformPath().getPathSegments()));
		if (remoteResource.getBranch().isPresent()) {
			String commitQueryParameter =
					"t=" + Uris.encodeQueryParameter(Uris.asTimestampQueryParameter(IdeCommit.head(
							remoteResource.getBranch().get())));
			uri.append('?').append(commitQueryParameter);
		}

		if (lineRange.isSpecified()) {
			if (!remoteResource.getBranch().isPresent()) {
				uri.append('?');
			} else {
				uri.append("&");
			}
			uri.append("selection=").append(lineRange.getFirstLine());
			if (!lineRange.isSingleLine()) {
				uri.append("-").append(lineRange.getLastLine());
			}
		}

		return URI.create(uri.toString());
	}
}
