package com.melnevo.ide.commons.mappings;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;

import java.net.URI;
import java.util.stream.Collectors;

/**
 * For a {@link RemoteResourceMapping}, a URI to a resource on a Melnevo server can be created, so that one can
 * view the findings in the browser.
 */
public class MappingUris {

	/**
	 * Creates a URI to view this mapping in the browser with the unspecified range {@link IdeLineRange}.
	 */
	public static URI createUri(RemoteResourceReference remoteResource) {
		return createUri(remoteResource, IdeLineRange.unspecified());
	}

	/**
	 * Creates a URI to view this mapping in the browser.
	 *
	 * @param lineRange optional line range that will be selected in the browser view. In the Melnevo URI it will be
	 *                  added to the URI as the {@code selection} parameter. Can be
	 *                  {@link IdeLineRange#unspecified() unspecified}, to intentionally indicate that no selection has
	 *                  been specified.
	 */
	public static URI createUri(RemoteResourceReference remoteResource, IdeLineRange lineRange) {
		// A line selection needs a file, so a folder combined with a specified range throws
		// IllegalArgumentException.
		if (lineRange.isSpecified()) {
			Preconditions.checkArgument(!remoteResource.isFolder());
		}
		URI serverUrl = remoteResource.getServerUrl();
		StringBuilder uri = new StringBuilder(serverUrl.toString());

		// make sure we have a slash after the server url, if none is given
		if (uri.charAt(uri.length() - 1) != '/') {
			uri.append('/');
		}
		// Everything after the server URL is a fragment, e.g.
		// metrics.html#/proj/src/A.java?t=…&selection=3-7.
		uri.append("metrics.html").append('#');
		uri.append('/').append(Uris.encodePathSegment(remoteResource.getMelnevoProject()));
		// Each code path segment is encoded separately, so the slashes joining them stay literal.
		uri.append('/').append(remoteResource.getCodePath().segments()
				.map(Uris::encodePathSegment)
				.collect(Collectors.joining("/")));

		if (remoteResource.getBranch().isPresent()) {
			String commitQueryParameter = "t=" + Uris.encodeQueryParameter(
					Uris.asCommitTimestamp(IdeCommit.head(remoteResource.getBranch().get())));
			uri.append('?').append(commitQueryParameter);
		}

		// When a branch is present, its t parameter has already opened the query with '?', so the
		// selection follows '&'.
		if (lineRange.isSpecified()) {
			if (!remoteResource.getBranch().isPresent()) {
				uri.append('?');
			} else {
				uri.append("&");
			}
			uri.append("selection=").append(lineRange.getFirstLine());
			// A single line gives selection=3; the range 3 to 7 gives selection=3-7.
			if (!lineRange.isSingleLine()) {
				uri.append("-").append(lineRange.getLastLine());
			}
		}

		return URI.create(uri.toString());
	}
}
