package com.melnevo.ide.commons.mappings;

import com.google.common.base.Preconditions;
import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.util.net.UriUtils;

import java.net.URI;
import java.util.stream.Collectors;

/** Helper methods to create Melnevo URIs. */
public class MappingUris {

	/** Creates a URI that displays the {@link RemoteResourceReference} in Melnevo. */
	public static URI createUri(RemoteResourceReference remoteResource) {
		return createUri(remoteResource, IdeLineRange.unspecified());
	}

	/**
	 * Creates a URI that displays the {@link RemoteResourceReference} in Melnevo, highlighting and scrolling to
	 * line(s) in the {@link IdeLineRange#getFirstLine()} (and {@link IdeLineRange#getLastLine()}) in the file view, if
	 * specified.
	 * <p>
	 * Note that, if a lineRange is provided, resource has to be a file and not a project or directory.
	 */
	public static URI createUri(RemoteResourceReference remoteResource, IdeLineRange lineRange) {
		// A line selection only makes sense in a file view, so a folder combined with a specified
		// range fails here with an IllegalArgumentException before any URI is built.
		if (lineRange.isSpecified()) {
			Preconditions.checkArgument(!remoteResource.isFolder());
		}

		StringBuilder uri = new StringBuilder();
		// The trailing slash makes "metrics.html" a child of the server path instead of replacing
		// its last segment.
		uri.append(UriUtils.ensurePathHasTrailingSlash(remoteResource.getServerUrl()));
		uri.append("metrics.html").append('#');

		Escaper pathSegmentEscaper = UrlEscapers.urlPathSegmentEscaper();
		// The project and each code path segment are escaped on their own, so the joining "/"
		// stays a separator while a slash or space inside a name is encoded.
		uri.append('/').append(pathSegmentEscaper.escape(remoteResource.getMelnevoProject()));
		uri.append('/').append(
				remoteResource.getCodePath().segments()
						.map(pathSegmentEscaper::escape)
						.collect(Collectors.joining("/")));

		Escaper formParameterEscaper = UrlEscapers.urlFormParameterEscaper();

		if (remoteResource.getBranch().isPresent()) {
			// TODO: Is this correct? Improve timestamps setting 'head' here?
			String queryParameter = Uris.asCommitTimestamp(IdeCommit.head(remoteResource.getBranch().get()));
			String commitQueryParameter = "t=" + formParameterEscaper.escape(queryParameter);
			uri.append('?').append(commitQueryParameter);
		}

		// Everything after '#' is the fragment; the selection starts the parameter list with '?'
		// only when no "t=" parameter was added before it.
		if (lineRange.isSpecified()) {
			if (!remoteResource.getBranch().isPresent()) {
				uri.append('?');
			} else {
				uri.append("&");
			}
			// Example: lines 10 to 12 give "selection=10-12"; a single line 10 gives
			// "selection=10".
			uri.append("selection=").append(lineRange.getFirstLine());
			if (!lineRange.isSingleLine()) {
				uri.append("-").append(lineRange.getLastLine());
			}
		}

		return URI.create(uri.toString());
	}

}
