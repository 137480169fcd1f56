/*
 * Builds browser links into the Melnevo web UI as strings and turns them into URI objects.
 * createUri produces a code view link from the server root, the metrics/code route, the escaped
 * project and code path, an optional t timestamp for the branch head and an optional line
 * selection. createMergeRequestUri produces an activity/merge-requests link from a server, a
 * project and a merge request id.
 */
package com.melnevo.ide.commons.mappings;

import com.google.common.base.Preconditions;
import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.IdeMergeRequestId;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.util.net.UriUtils;

import java.net.URI;

/** Utility methods to create web UI URIs in Melnevo, used by mapping services. */
public class MappingUris {

	/** Creates URI for the given <em>remote resource</em> mapping result. */
	public static URI createUri(RemoteResourceReference remoteResource) {
		// Passes an unspecified range, so no selection parameter is added and the resource need
		// not be a file.
		return createUri(remoteResource, IdeLineRange.unspecified());
	}

	public static URI createUri(RemoteResourceReference remoteResource, IdeLineRange lineRange) {
		if (lineRange.isSpecified()) {
			// A line selection is only accepted for file resources; for anything else
			// checkArgument throws IllegalArgumentException before any text is built.
			Preconditions.checkArgument(remoteResource.isFile());
		}
		StringBuilder uri = new StringBuilder();

		// Server root
		uri.append(UriUtils.ensurePathHasTrailingSlash(remoteResource.getServerUrl()));
		uri.append("metrics/code");

		// Project, path
		Escaper pathSegmentEscaper = UrlEscapers.urlPathSegmentEscaper();
		uri.append('/').append(pathSegmentEscaper.escape(remoteResource.getMelnevoProject()));
		// Guava's path segment escaper also encodes slashes, so the whole rootless code path ends
		// up in one segment, for example a/b.txt becomes a%2Fb.txt.
		uri.append('/').append(pathSegmentEscaper.escape(remoteResource.getCodePath().toRootlessString()));

		// Timestamp
		Escaper formParameterEscaper = UrlEscapers.urlFormParameterEscaper();
		if (remoteResource.getBranch().isPresent()) {
			String queryParameter = Uris.asCommitTimestamp(IdeCommit.head(remoteResource.getBranch().get()));
			uri.append('?').append("t=").append(formParameterEscaper.escape(queryParameter));
		}

		if (lineRange.isSpecified()) {
			uri.append(remoteResource.getBranch().isPresent() ? '&' : '?');
			uri.append("selection=").append(lineRange.getFirstLine());
			if (!lineRange.isSingleLine()) {
				uri.append("-").append(lineRange.getLastLine());
			}
		}
		return URI.create(uri.toString());
	}

	/** Creates URI for the given <em>remote merge request</em>. */
	public static URI createMergeRequestUri(URI serverUrl, String melnevoProject, IdeMergeRequestId mergeRequestId) {
		StringBuilder uri = new StringBuilder();

		// Server root
		uri.append(UriUtils.ensurePathHasTrailingSlash(serverUrl));
		uri.append("activity/merge-requests");

		// Project, merge request id
		Escaper pathSegmentEscaper = UrlEscapers.urlPathSegmentEscaper();
		uri.append('/').append(pathSegmentEscaper.escape(melnevoProject));
		uri.append('/').append(pathSegmentEscaper.escape(mergeRequestId.toMelnevoId()));

		return URI.create(uri.toString());
	}

}
