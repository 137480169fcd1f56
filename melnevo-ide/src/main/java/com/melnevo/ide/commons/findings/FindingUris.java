package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;

import java.net.URI;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.ServiceUtils;

/**
 * Allows for creating {@link URI}s pointing to findings in Melnevo.
 */
public class FindingUris {

	/**
	 * Creates an {@link URI} for the given finding that points to the Findings view in Melnevo.
	 */
	public static URI createUri(IIdeIdentifiableFinding finding) {
		RemoteResourceReference remoteResource = finding.getRemoteResource();
		URI serverUrl = remoteResource.getServerUrl();
		StringBuilder uri = new StringBuilder(serverUrl.toString());
		// Adds a slash only when one is missing, so a base with or without a trailing slash both
		// produce a single separator before findings.html.
		if (uri.charAt(uri.length() - 1) != '/') {
			uri.append('/');
		}
		uri.append("findings.html").append('#').append("details");
		// The project and the finding id are encoded separately, as a path segment and as a query
		// value, so reserved characters cannot break the link.
		uri.append('/').append(ServiceUtils.encodePathSegment(remoteResource.getMelnevoProject()));
		uri.append('?').append("id").append('=').append(ServiceUtils.encodeQueryParameter(finding.getId()));
		// A reference without a branch gets no t parameter.
		if (remoteResource.getBranch().isPresent()) {
			CommitDescriptor commit = CommitDescriptor.latestOnBranch(remoteResource.getBranch().get());
			uri.append('&').append("t=").append(commit.toEncodedQueryParam());
		}
		return URI.create(uri.toString());
	}
}
