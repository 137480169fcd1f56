/*
 * Routes IDE requests to a Melnevo server and keeps a shared per-server reachability state up to
 * date. Each public service method checks the project id, traces its arguments, and passes a
 * lambda over an IIdeServiceClient to one of the tryCall overloads. Those delegate to
 * callAndBroadcastServerState, which takes a client from a cache keyed by URL, username and
 * password, runs the lambda, and then writes a derived state to the broadcast service. On a cache
 * miss the client is built by trying the versioned client factories from newest to oldest. API
 * exceptions are narrowed to the checked types each caller declares, and static helpers build HTTP
 * clients and user-agent strings.
 */
package com.melnevo.ide.commons.client.services.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.client.ApiExceptionBase;
import com.melnevo.ide.commons.client.ApiNotSupportedException;
import com.melnevo.ide.commons.client.BranchNotFoundException;
import com.melnevo.ide.commons.client.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallBiFunction;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.v60.Melnevo60IdeServiceClient;
import com.melnevo.ide.commons.client.impl.v65.Melnevo65IdeServiceClient;
import com.melnevo.ide.commons.client.impl.v67.Melnevo67IdeServiceClient;
import com.melnevo.ide.commons.client.impl.v71.Melnevo71IdeServiceClient;
import com.melnevo.ide.commons.client.impl.v87.Melnevo87IdeServiceClient;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.util.UriUtils;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Connector implementation to communicate with Melnevo. This isn't platform dependent. */
public class MelnevoConnectorService implements IMelnevoConnectorService {

	/**
	 * Used for trace entry and exit logging in the service methods, and by the tryCall overloads
	 * to log each exception just before it is rethrown.
	 */
	private static final Logger LOGGER = LogManager.getLogger(MelnevoConnectorService.class);

	/**
	 * Service to broadcast Melnevo server states filled by calls using the connection.
	 */
	private final IServerStateBroadcastService stateBroadcast;

	/**
	 * Constructs instances of {@link CloseableHttpClient} that are used for the HTTP communication with Melnevo.
	 */
	private final Function<NamedServerDetails, CloseableHttpClient> httpClientConstructor;

	/**
	 * Initializes an {@link MelnevoConnectorService} with the given {@link IServerStateBroadcastService} to broadcast
	 * server reachability. The user-agent package names are included in the UserAgent HTTP header to uniquely identify
	 * the client in Melnevo.
	 */
	public MelnevoConnectorService(IServerStateBroadcastService stateBroadcast, String... userAgentPackages) {
		// The packages are joined with single spaces once per client construction. For example,
		// "a/1" and "b/2" give the user agent "a/1 b/2", and passing no packages gives an empty
		// user agent.
		this(stateBroadcast, serverDetails -> getHttpClient(serverDetails, String.join(" ", userAgentPackages)));
	}

	/** Visible for testing, see {@link #MelnevoConnectorService(IServerStateBroadcastService, String...)}. */
	@VisibleForTesting
	MelnevoConnectorService(IServerStateBroadcastService stateBroadcast,
			Function<NamedServerDetails, CloseableHttpClient> httpClientConstructor) {
		// Both are shared by every client this service creates: the broadcast service receives
		// state updates after each call, and the constructor function is handed to every versioned
		// factory in createServiceClient.
		this.stateBroadcast = stateBroadcast;
		this.httpClientConstructor = httpClientConstructor;
	}

	/**
	 * Creates an {@link CloseableHttpClient} that depending on the given {@link NamedServerDetails#trustAllCertificates}
	 * will use a trust manager that was configured to trust all certificates. Additionally, sets the HTTP headers to
	 * include the given user agent to identify the client in Melnevo.
	 */
	public static CloseableHttpClient getHttpClient(NamedServerDetails serverDetails, String userAgent) {
		try {
			// Starts from the default context. When the server details ask to trust all
			// certificates, the context is re-initialised with TrustAllCertificatesManager as its
			// only trust manager, no key managers and a fresh SecureRandom.
			SSLContext sslContext = SSLContexts.createDefault();

			if (serverDetails.isTrustAllCertificates()) {
				sslContext.init(null, new TrustManager[] { new TrustAllCertificatesManager() }, new SecureRandom());
			}

			return ServiceClientUtils.getHttpClient(serverDetails, sslContext, userAgent);
		} catch (KeyManagementException e) {
			// The checked KeyManagementException from init is rethrown unchecked, so this method
			// can be used inside the Function passed to the visible-for-testing constructor.
			throw new IllegalStateException("Error creating HTTP client: " + e.getMessage(), e);
		}
	}

	/**
	 * A client that can communicate with Melnevo, automatically regenerated if the server URL or credentials
	 * change.
	 */
	private final LoadingCache<CacheKey, IIdeServiceClient> serviceClientCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<CacheKey, IIdeServiceClient>() {
				@Override
				public IIdeServiceClient load(CacheKey key) throws ServiceCallException {
					// The loader runs only on a cache miss, and no expiry or size limit is set, so
					// a built client is reused for as long as this service lives. Guava does not
					// cache a failed load, so the next request retries creation. A
					// ServiceCallException thrown here reaches callers wrapped in an
					// ExecutionException.
					return createServiceClient(key.server);
				}
			});

	/** unique identifier for client cache */
	@VisibleForTesting
	/* package */ static final class CacheKey {

		/**
		 * Prepares a (server-url, username, password) tuple for the cache. The server details may not be null.
		 */
		private CacheKey(NamedServerDetails server) {
			// A null server fails here with NullPointerException. The key keeps the whole details
			// object, but equality only looks at URL, username and password. Details that differ
			// only in other fields, such as trustAllCertificates, therefore map to the client
			// already cached for the first of them.
			this.server = Objects.requireNonNull(server);
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields that equals compares, so equal keys always have equal
			// hashes. Objects.hash accepts null fields.
			return Objects.hash(server.getUrl(), server.getPassword(), server.getUsername());
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof CacheKey)) {
				return false;
			}

			CacheKey that = (CacheKey) other;
			// Objects.equals makes this null-safe per field: two keys with a null password and the
			// same URL and username are equal.
			return Objects.equals(server.getUrl(), that.server.getUrl())
					&& Objects.equals(server.getUsername(), that.server.getUsername())
					&& Objects.equals(server.getPassword(), that.server.getPassword());
		}

		@Override
		public String toString() {
			// Built by reflection over the fields, so the output renders the wrapped server
			// details.
			return ToStringHelpers.toReflectiveStringHelper(this).toString();
		}

		private final NamedServerDetails server;
	}

	/**
	 * Talks to the given Melnevo server, starting by the latest API version.
	 *
	 * @return the respective handler.
	 * @throws ServiceCallException
	 *             if all of the connection attempts fail.
	 */
	@VisibleForTesting
	/* package */ IIdeServiceClient createServiceClient(NamedServerDetails server) throws ServiceCallException {

		// The order matters: the first factory that returns without a ServiceCallException decides
		// the API version used. For example, if the 8.7 and 7.1 factories fail but the 6.7 factory
		// succeeds, a 6.7 client is returned. An unchecked exception from a factory stops the loop
		// at once.
		ImmutableList<IServiceCallBiFunction<NamedServerDetails, Function<NamedServerDetails, CloseableHttpClient>, IIdeServiceClient>> creators = ImmutableList
				.of(Melnevo87IdeServiceClient::create, Melnevo71IdeServiceClient::create,
						Melnevo67IdeServiceClient::create, Melnevo65IdeServiceClient::create,
						Melnevo60IdeServiceClient::create);

		// Created before the loop so every failed attempt can be attached as a suppressed
		// exception. If all five factories fail, the thrown exception carries five suppressed
		// causes.
		ServiceCallException exception = new ServiceCallException(
				String.format("Unable to establish a connection to <%s>", server.getUrl()));
		for (IServiceCallBiFunction<NamedServerDetails, Function<NamedServerDetails, CloseableHttpClient>, IIdeServiceClient> creator : creators) {
			try {
				return creator.apply(server, httpClientConstructor);
			} catch (ServiceCallException e) {
				exception.addSuppressed(e);
			}
		}
		throw exception;
	}

	/**
	 * Returns a client fitting for the given server details.
	 */
	private IIdeServiceClient loadServiceClientFromCache(NamedServerDetails server) throws ServiceCallException {
		try {
			// A new key is built on each call, and its equals/hashCode decide whether a cached
			// client is reused. The ExecutionException is wrapped as a whole, so the original
			// ServiceCallException is found as its cause.
			return serviceClientCache.get(new CacheKey(server));
		} catch (ExecutionException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	public EMelnevoServerState getAndBroadcastServerState(NamedServerDetails server) {
		LOGGER.traceEntry(null, server);
		try {
			// The project list is discarded; this call only probes reachability. Because it passes
			// false, a previously broadcast LICENSE_INVALID survives it, and only the license call
			// below decides the returned state.
			tryCall(false, server, IIdeServiceClient::getProjects);
			boolean licenseValid = tryCall(false, server, IIdeServiceClient::hasValidLicense);

			if (!licenseValid) {
				return LOGGER.traceExit(EMelnevoServerState.LICENSE_INVALID);
			}
			return LOGGER.traceExit(EMelnevoServerState.REACHABLE);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// Uses the same exception-to-state mapping that callAndBroadcastServerState has
			// already broadcast for this failure.
			return LOGGER.traceExit(MelnevoConnectorUtils.deduceServerStateFromException(e));
		}
	}

	@Override
	public FindingsWithCount getFindings(NamedServerDetails server, String publicProjectId, UniformPath uniformPath,
			boolean caseInsensitivePath, CommitDescriptor commit, boolean includeSubpaths,
			String baselineId)
			throws ServiceCallException, ProjectNotFoundException, BranchNotFoundException {
		// Rejects a null or empty project id with IllegalArgumentException before any client is
		// loaded, so nothing is broadcast in that case. The other project-scoped methods apply the
		// same guard.
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId, uniformPath, commit, includeSubpaths, baselineId);

		FindingsWithCount result;
		// Chooses the recursive endpoint when subpaths are wanted. Both branches pass the path as
		// a string and declare the same two exceptions, which selects the two-exception tryCall
		// overload.
		if (includeSubpaths) {
			result = tryCall(false, server,
					client -> client.getFindingsRecursive(publicProjectId, uniformPath.toString(),
							caseInsensitivePath, commit, baselineId, false),
					ProjectNotFoundException.class, BranchNotFoundException.class);
		} else {
			result = tryCall(false, server,
					client -> client.getFindings(publicProjectId, uniformPath.toString(), caseInsensitivePath,
							commit, baselineId, false),
					ProjectNotFoundException.class, BranchNotFoundException.class);
		}

		return LOGGER.traceExit(result);
	}

	@Override
	public IdeCheckDescription getCheckDescription(NamedServerDetails server, String publicProjectId, Finding finding)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException,
			CheckDescriptionNotFoundException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId, finding);
		// Passing three exception classes selects the three-exception overload, so each of these
		// exceptions reaches the caller unchanged, while any other API exception becomes an
		// AssertionError.
		IdeCheckDescription result = tryCall(false, server, client -> client.getCheckDescription(publicProjectId, finding),
				ProjectNotFoundException.class, ApiNotSupportedException.class,
				CheckDescriptionNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	public List<ProjectMapping> getProjectMappings(NamedServerDetails server, String publicProjectId, String branchName,
			List<String> relativePaths) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId, branchName, relativePaths);
		List<ProjectMapping> result = tryCall(false, server,
				client -> client.calculateProjectMappings(publicProjectId, relativePaths, branchName));
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<String> getFileExtensionsForProject(NamedServerDetails server, String publicProjectId)
			throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId);
		Set<String> result = tryCall(false, server, client -> client.getFileExtensionsForProject(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public String flagFindingAsFalsePositive(NamedServerDetails server, String publicProjectId,
			IIdeIdentifiableFinding finding,
			long timestamp, String branchName, String rationale) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId, finding, timestamp, branchName, rationale);
		// The acting user is taken from the server details, not from a parameter, so the flag is
		// recorded under the configured username. flagFindingAsTolerated below does the same.
		String result = tryCall(false, server,
				client -> client.flagFindingAsFalsePositive(
						publicProjectId,
						server.getUsername(),
						finding,
						timestamp,
						branchName,
						rationale));
		return LOGGER.traceExit(result);
	}

	@Override
	public String flagFindingAsTolerated(NamedServerDetails server, String publicProjectId,
			IIdeIdentifiableFinding finding,
			long timestamp, String branchName, String rationale) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId, finding, timestamp, branchName, rationale);
		String result = tryCall(false, server,
				client -> client.flagFindingAsTolerated(
						publicProjectId,
						server.getUsername(),
						finding,
						timestamp,
						branchName,
						rationale));
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<String> getProjects(NamedServerDetails server) throws ServiceCallException {
		LOGGER.traceEntry(null, server);
		Set<String> result = tryCall(false, server, IIdeServiceClient::getProjects);
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<String> getBranches(NamedServerDetails server, String publicProjectId) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId);
		Set<String> result = tryCall(false, server, client -> client.getActiveBranches(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public String getDefaultBranch(NamedServerDetails server, String publicProjectId) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId);
		String result = tryCall(false, server, client -> client.getDefaultBranch(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public String getSourceCode(NamedServerDetails server, String publicProjectId, String uniformPath,
			CommitDescriptor commit) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId, uniformPath, commit);
		String result = tryCall(false, server, client -> client.getSourceCode(publicProjectId, uniformPath, commit));
		return LOGGER.traceExit(result);
	}

	@Override
	public List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, String publicProjectId,
			RevisionDescriptor revisionDescriptor) throws ServiceCallException, ProjectNotFoundException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId, revisionDescriptor);
		// The revision is flattened to a string first, because the client takes the external
		// "revision[@repository]" form produced by toExternalRepresentation.
		List<CommitDescriptor> result = tryCall(false, server,
				client -> client.getCommitsForRevision(publicProjectId, toExternalRepresentation(revisionDescriptor)),
				ProjectNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	/**
	 * Converts the given {@link RevisionDescriptor} to an external revision representation used by the
	 * {@link IIdeServiceClient}, consisting of the revision and optional repository URI.
	 */
	private static String toExternalRepresentation(RevisionDescriptor revisionDescriptor) {
		// For example, revision "r1" with no repository URI gives "r1". With a repository URI
		// whose path is "/repo", it gives "r1@" followed by that URI rewritten with the path
		// "/repo/".
		StringBuilder externalRepresentation = new StringBuilder(revisionDescriptor.getRevision());
		if (revisionDescriptor.getRepositoryUri() != null) {
			externalRepresentation.append("@");
			String repositoryUri = UriUtils.ensurePathHasTrailingSlash(revisionDescriptor.getRepositoryUri())
					.toString();
			externalRepresentation.append(repositoryUri);
		}
		return externalRepresentation.toString();
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails server) throws ServiceCallException {
		LOGGER.traceEntry(null, server);
		PreCommitServerLimits result = tryCall(false, server, IIdeServiceClient::getPreCommitServerLimits);
		return LOGGER.traceExit(result);
	}

	@Override
	public String uploadPreCommitData(NamedServerDetails server, String publicProjectId, CommitDescriptor baseCommit,
			Map<UniformPath, String> updatedUniformPaths, Set<UniformPath> removedUniformPaths)
			throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		// The String cast selects the supplier overload of traceEntry, so arguments are only
		// rendered when tracing is enabled. For the updated files, only the key set of paths is
		// logged and never the file contents.
		LOGGER.traceEntry((String) null, () -> server, () -> publicProjectId, () -> baseCommit,
				updatedUniformPaths::keySet, () -> removedUniformPaths);
		PreCommitUploadData data = new PreCommitUploadData(updatedUniformPaths, removedUniformPaths);
		// Pre-commit calls pass true, so a successful upload moves the broadcast state to
		// REACHABLE even if it was LICENSE_INVALID before.
		String result = tryCall(true, server, client -> client.uploadPreCommitData(publicProjectId, baseCommit, data));
		return LOGGER.traceExit(result);
	}

	@Override
	public Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, String publicProjectId)
			throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId);
		Optional<FindingDelta> result = tryCall(true, server, client -> client.getPreCommitResult(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public PreCommitResult requestPreCommit3Result(NamedServerDetails server, String publicProjectId, String branch,
			PreCommitUploadData uploadData) throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId);
		// Like the other pre-commit calls, this requires a license. ApiNotSupportedException and
		// ProjectNotFoundException are passed through to the caller; any other API exception
		// becomes an AssertionError.
		PreCommitResult result = tryCall(true, server, client -> client.requestPreCommit3Result(publicProjectId, branch, uploadData), ApiNotSupportedException.class, ProjectNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	public PreCommitResult pollPreCommit3Result(NamedServerDetails server, String publicProjectId, String token,
			Collection<String> allUniformPaths) throws ServiceCallException, ApiNotSupportedException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server);
		PreCommitResult result = tryCall(true, server, client -> client.pollPreCommit3Result(publicProjectId, token, allUniformPaths), ApiNotSupportedException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	public List<String> getBaselines(NamedServerDetails server, String publicProjectId) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId);
		List<String> result = tryCall(false, server, client -> client.getBaselines(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(NamedServerDetails server, String publicProjectId)
			throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId));
		LOGGER.traceEntry(null, server, publicProjectId);
		String result = tryCall(false, server, client -> client.resolveMelnevoIdToSapSystemID(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public String updateSapSystem(NamedServerDetails server, String sapSystemId) throws ServiceCallException {
		LOGGER.traceEntry(null, server, sapSystemId);
		String result = tryCall(false, server, client -> client.updateSapSystem(sapSystemId));
		return LOGGER.traceExit(result);
	}

	@Override
	public boolean isUpdatingSapSystem(NamedServerDetails server, String sapSystemId, String updateId)
			throws ServiceCallException {
		LOGGER.traceEntry(null, server, sapSystemId);
		boolean result = tryCall(false, server, client -> client.isUpdatingSapSystem(sapSystemId, updateId));
		return LOGGER.traceExit(result);
	}

	/**
	 * Used when the caller declares no API exception. Java cannot declare a variable number of
	 * generic thrown types, hence the fixed-arity overloads below. In this one, any
	 * ApiExceptionBase is treated as impossible and surfaces as an AssertionError.
	 */
	private <T> T tryCall(boolean callRequiresLicense, NamedServerDetails server,
			IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall) throws ServiceCallException {

		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	private <T, E1 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense, NamedServerDetails server,
			IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall, Class<E1> possibleException1)
			throws ServiceCallException, E1 {

		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// The declared type is rethrown via cast, which keeps its static type so the compiler
			// lets E1 propagate to the caller.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			}
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense,
			NamedServerDetails server, IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
			Class<E1> possibleException1, Class<E2> possibleException2) throws ServiceCallException, E1, E2 {

		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// The classes are checked in order, and the first match is rethrown. For example,
			// getFindings passes ProjectNotFoundException and BranchNotFoundException: either is
			// rethrown as is, while a CheckDescriptionNotFoundException would become an
			// AssertionError.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			}
			if (possibleException2.isInstance(e)) {
				throw LOGGER.throwing(possibleException2.cast(e));
			}
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase, E3 extends ApiExceptionBase> T tryCall(
			boolean callRequiresLicense, NamedServerDetails server,
			IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
			Class<E1> possibleException1, Class<E2> possibleException2, Class<E3> possibleException3) throws ServiceCallException, E1, E2, E3 {

		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// Same narrowing as the smaller overloads, extended to a third declared exception
			// class.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			}
			if (possibleException2.isInstance(e)) {
				throw LOGGER.throwing(possibleException2.cast(e));
			}
			if (possibleException3.isInstance(e)) {
				throw LOGGER.throwing(possibleException3.cast(e));
			}
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Executes the service call and updates the broadcast server state for the specified server depending on the
	 * outcome of the call.
	 */
	private <T, E extends ApiExceptionBase> T callAndBroadcastServerState(
			boolean callRequiresLicense, NamedServerDetails server,
			IServiceCallFunction<IIdeServiceClient, T, E> serviceCall)
			throws ServiceCallException, E {
		try {
			// Client lookup sits inside the try, so a failure to build any versioned client is
			// also broadcast as a server state. An API exception thrown by the call propagates
			// without any state update.
			IIdeServiceClient client = loadServiceClientFromCache(server);
			T result = serviceCall.apply(client);
			// The state is written only after the call returns. A server with no recorded state
			// counts as UNREACHABLE, which deduceNextServerState turns into REACHABLE after this
			// success.
			EMelnevoServerState currentState = stateBroadcast.getServerState(server)
					.orElse(EMelnevoServerState.UNREACHABLE);
			EMelnevoServerState newState = deduceNextServerState(currentState, callRequiresLicense);
			stateBroadcast.updateServerState(server, newState);
			return result;
		} catch (ServiceCallException e) {
			stateBroadcast.updateServerState(server, MelnevoConnectorUtils.deduceServerStateFromException(e));
			throw e;
		}
	}

	/**
	 * Worked cases: if the previous state is LICENSE_INVALID and the call does not require a
	 * license, the result stays LICENSE_INVALID. If the previous state is LICENSE_INVALID and the
	 * call requires a license, the result is REACHABLE. Any other previous state, including
	 * UNREACHABLE, gives REACHABLE.
	 */
	private static EMelnevoServerState deduceNextServerState(EMelnevoServerState previousState,
			boolean callRequiresLicense) {

		// A successful call that does not require a valid license (e.g. get projects) says nothing about the license,
		// so a previously invalid license state is kept. Otherwise the server is considered reachable.
		if (!callRequiresLicense && previousState == EMelnevoServerState.LICENSE_INVALID) {
			return EMelnevoServerState.LICENSE_INVALID;
		}
		return EMelnevoServerState.REACHABLE;
	}

	/**
	 * Utility method to create an HTTP user-agent using the given information. Product and version are replaced by
	 * "unknown" if absent, the comment is omitted if absent.
	 */
	public static String buildUserAgent(@Nullable String product, @Nullable String version, @Nullable String comment) {
		// Empty strings are treated like null. For example, ("IDE", null, null) gives
		// "IDE/unknown", and (null, "1.0", "x") gives "unknown/1.0 (x)".
		if (Strings.isNullOrEmpty(product)) {
			product = "unknown";
		}
		if (Strings.isNullOrEmpty(version)) {
			version = "unknown";
		}
		if (Strings.isNullOrEmpty(comment)) {
			return String.format("%s/%s", product, version);
		}
		return String.format("%s/%s (%s)", product, version, comment);
	}

	/** Builds a simple user-agent HTTP header value that simply contains the Java version used. */
	public static String buildJavaUserAgent() {
		// Either system property may be absent, in which case buildUserAgent falls back as above.
		// For example, a version "V" and VM name "N" give "Java/V (N)".
		return buildUserAgent("Java", System.getProperty("java.version"), System.getProperty("java.vm.name"));
	}

}
