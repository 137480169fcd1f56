/*
 * Client for version 7.1 of the IDE service API, extending the 6.7 client. It changes the version
 * that getUsedApiVersion reports, which also moves inherited versioned requests to 7.1. It
 * overrides only getProjects, which lists projects by their public ids from a global request.
 */
package com.melnevo.ide.commons.client.impl.v71;

import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.impl.v67.Melnevo67IdeServiceClient;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/** Version 7.1 of {@link IIdeServiceClient} within the Melnevo Engine Service. */
public class Melnevo71IdeServiceClient extends Melnevo67IdeServiceClient {

	/**
	 * Returned by getUsedApiVersion for this class and for any subclass that does not override it.
	 */
	private static final Version VERSION_7_1 = new Version(7, 1);

	/** Creates a client for the given server with the license check enabled. */
	public static IIdeServiceClient create(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// Same construction path as the other versions: resolve the ServiceApiInfo, then build
		// with the license check enabled.
		return new Melnevo71IdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor),
				/* disableLicenseCheckForTesting= */ false);
	}

	/** Constructor. */
	protected Melnevo71IdeServiceClient(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor, ServiceApiInfo serviceApiInfo,
			boolean disableLicenseCheckForTesting) throws ServiceCallException {
		super(server, httpClientConstructor, serviceApiInfo, disableLicenseCheckForTesting);
	}

	/**
	 * Overrides the 6.7 version so that versioned URIs built by inherited methods, such as the
	 * branches request, target 7.1.
	 */
	@Override
	protected Version getUsedApiVersion() {
		return VERSION_7_1;
	}

	@Override
	public Set<String> getProjects() throws ServiceCallException {
		// GETs the global "projects" resource, which needs no project id, as a JSON list of
		// ProjectInfo71Dto.
		List<ProjectInfo71Dto> projectInfos = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJsonList(ProjectInfo71Dto.class),
						ServiceClientUris.getGlobal("projects", server, getUsedApiVersion(), new Pair[0])));
		// No response is treated as no projects, not as an error.
		if (projectInfos == null) {
			return Collections.emptySet();
		}
		// Flattens every project's public ids into one set and ignores the names; for example,
		// projects with ids [a, b] and [b, c] give {a, b, c}.
		return projectInfos.stream()
				.map(projectInfo -> projectInfo.publicIds)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}
}
