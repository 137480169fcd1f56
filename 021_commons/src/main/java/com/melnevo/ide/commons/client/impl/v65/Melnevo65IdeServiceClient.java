/*
 * Client for version 6.5 of the IDE service API, layered on the 6.0 client and reusing its HTTP
 * client, server details and license handling. getUsedApiVersion is overridden here and in each
 * subclass, so the branches request, which builds its URI from that method, uses the runtime
 * subclass's version. The check-description request builds its URI without a version. Each call
 * sends one request and maps a null response to an empty set or a specific exception rather than
 * returning null, except getDefaultBranch.
 */
package com.melnevo.ide.commons.client.impl.v65;

import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.v60.Melnevo60IdeServiceClient;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/** Version 6.5 of {@link IIdeServiceClient} within the Melnevo Engine Service. */
public class Melnevo65IdeServiceClient extends Melnevo60IdeServiceClient {

	/**
	 * Shared immutable constant, so every call to getUsedApiVersion returns the same instance.
	 */
	private static final Version VERSION_6_5 = new Version(6, 5);

	/** Creates a client for the given server with the license check enabled. */
	public static IIdeServiceClient create(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// Resolves the ServiceApiInfo before constructing, so the constructor always receives it
		// ready-made; the license check can be disabled only through the protected constructor.
		return new Melnevo65IdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor),
				/* disableLicenseCheckForTesting= */ false);
	}

	/** Constructor. */
	protected Melnevo65IdeServiceClient(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor, ServiceApiInfo serviceApiInfo,
			boolean disableLicenseCheckForTesting) throws ServiceCallException {
		super(server, httpClientConstructor, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		// Subclasses override this again, so inherited calls that ask for the version follow the
		// most derived class.
		return VERSION_6_5;
	}

	@Override
	public Set<String> getActiveBranches(String projectId) throws ServiceCallException {
		// GETs the project's "branches" resource as BranchesInfo JSON; the URI uses
		// getUsedApiVersion(), not VERSION_6_5 directly.
		BranchesInfo branchesInfo = HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(
				IDeserializationFormat.fromJson(BranchesInfo.class),
				ServiceClientUris.getProject("branches", server, getUsedApiVersion(), projectId, new Pair[0]))
		);
		// A null response yields an empty set instead of an exception, so callers cannot tell "no
		// branches" from "no data".
		if (branchesInfo == null) {
			return Collections.emptySet();
		}
		// Copies the live branches into a new HashSet, dropping duplicate names and detaching the
		// result from the DTO's list.
		return new HashSet<>(branchesInfo.getLiveBranches());
	}

	@Override
	public String getDefaultBranch(String projectId) throws ServiceCallException {
		// Returns the deserialized JSON string as is, with no null handling of its own.
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(
				IDeserializationFormat.fromJson(String.class),
				ServiceClientUris.getProject("default-branch", server, getUsedApiVersion(), projectId, new Pair[0]))
		);
	}

	@Override
	public IdeCheckDescription getCheckDescription(String projectId, Finding finding)
			throws ServiceCallException, CheckDescriptionNotFoundException, ProjectNotFoundException {
		// POSTs a one-element JSON list holding just this finding's type id; unlike the branches
		// URI, this one carries no API version.
		CheckDescription65Dto[] descriptions = HttpRequest.withHttpClient(getHttpClient(), HttpRequest.post(
				ISerializationFormat.toJson(),
				Collections.singletonList(finding.getTypeId()),
				IDeserializationFormat.fromJson(CheckDescription65Dto[].class),
				ServiceClientUris.getProject("finding-type-descriptors", server, projectId, new Pair[0]))
		);
		// A null response is reported as an unknown project, not as an empty result.
		if (descriptions == null) {
			throw new ProjectNotFoundException(projectId);
		}

		// An empty array means the project exists but has no descriptor for this type id.
		if (descriptions.length == 0) {
			throw new CheckDescriptionNotFoundException(finding.getTypeId());
		}

		// Only the first descriptor is used, which matches the single type id sent; URI.create
		// throws IllegalArgumentException if the server URL is not a valid URI.
		return new IdeCheckDescription(descriptions[0].checkName, descriptions[0].description,
				URI.create(server.getUrl()));
	}
}
