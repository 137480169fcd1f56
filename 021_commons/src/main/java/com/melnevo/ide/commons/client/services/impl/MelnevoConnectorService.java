package com.melnevo.ide.commons.client.services.impl;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.annotations.VisibleForTesting;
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
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.util.UriUtils;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A connector Service that talks to Melnevo via API calls and broadcasts the state of those calls to the rest of the
 * IDE.
 *
 * <p>
 * Since the version of the talked-to Melnevo server sometimes determines how the API calls look like, this class uses
 * chaining to support multiple Melnevo versions. If a client for one Melnevo version could not be created, it will
 * try the next (older) version.
 */
public class MelnevoConnectorService implements IMelnevoConnectorService {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoConnectorService.class);

	/**
	 * The service to broadcast the state of the server in during API calls.
	 */
	private final IServerStateBroadcastService stateBroadcast;

	/**
	 * A function that constructs an HTTP client for the given server details.
	 */
	private final Function<ServerDetails, CloseableHttpClient> httpClientConstructor;

	/**
	 * The user agents are joined with single spaces, so passing none yields an empty user agent
	 * string. The same joined string is used for every HTTP client this service builds.
	 */
	public MelnevoConnectorService(IServerStateBroadcastService stateBroadcast, String... userAgents) {
		this(stateBroadcast, serverDetails -> ServiceClientUtils.getHttpClient(serverDetails,
				String.join(" ", userAgents)));
	}

	@VisibleForTesting
	MelnevoConnectorService(IServerStateBroadcastService stateBroadcast,
							  Function<ServerDetails, CloseableHttpClient> httpClientConstructor) {
		this.stateBroadcast = stateBroadcast;
		this.httpClientConstructor = httpClientConstructor;
	}

	/**
	 * Caches all connections to Melnevo servers to avoid unneeded calls for validation. The URL, user name and
	 * password of the server are part of the cache keys, because even a slight change in them would result in trying
	 * to contact a differently configured server.
	 */
	private final LoadingCache<CacheKey, IIdeServiceClient> serviceClientCache =
			CacheBuilder.newBuilder().build(new CacheLoader<CacheKey, IIdeServiceClient>() {
				@Override
				public IIdeServiceClient load(CacheKey key) throws ServiceCallException {
					return createServiceClient(key.server);
				}
			});

	/**
	 * Equality uses only URL, user name and password, not the server's display name. Two named
	 * servers with the same URL and credentials therefore share one cached client, and changing
	 * any one of the three fields creates a new client.
	 */
	@VisibleForTesting
	static final class CacheKey {
		private final NamedServerDetails server;

		CacheKey(NamedServerDetails server) {
			this.server = Objects.requireNonNull(server);
		}

		/**
		 * Must stay consistent with equals: same three fields, so equal keys always hash alike.
		 */
		@Override
		public int hashCode() {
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
			return Objects.equals(server.getUrl(), that.server.getUrl()) && Objects.equals(server.getUsername(), that.server.getUsername()) && Objects.equals(server.getPassword(), that.server.getPassword());
		}

		@Override
		public String toString() {
			return ToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}

	/**
	 * Creators run newest first and the first one that returns without a ServiceCallException
	 * supplies the client, so reordering the list changes which client is chosen for a server that
	 * more than one creator accepts. Each failure is kept as a suppressed exception, and the
	 * combined exception is thrown only when all five creators fail.
	 */
	@VisibleForTesting
	IIdeServiceClient createServiceClient(NamedServerDetails server) throws ServiceCallException {
		ImmutableList<IServiceCallBiFunction<ServerDetails, Function<ServerDetails, CloseableHttpClient>,
				IIdeServiceClient>> creators =
				ImmutableList.of(Melnevo87IdeServiceClient::create, Melnevo71IdeServiceClient::create,
						Melnevo67IdeServiceClient::create, Melnevo65IdeServiceClient::create,
						Melnevo60IdeServiceClient::create);
		ServiceCallException exception =
				new ServiceCallException(String.format("Unable to establish a connection to <%s>", server.getUrl()));
		for (IServiceCallBiFunction<ServerDetails, Function<ServerDetails, CloseableHttpClient>,
				IIdeServiceClient> creator : creators) {
			try {
				return creator.apply(server, httpClientConstructor);
			} catch (ServiceCallException e) {
				exception.addSuppressed(e);
			}
		}
		throw exception;
	}

	private IIdeServiceClient loadServiceClientFromCache(NamedServerDetails server) throws ServiceCallException {
		try {
			// A checked exception from the loader arrives wrapped in an ExecutionException and is
			// wrapped once more here, so the original ServiceCallException sits two causes deep.
			// Unchecked loader failures come out as Guava's UncheckedExecutionException and are
			// not converted.
			return serviceClientCache.get(new CacheKey(server));
		} catch (ExecutionException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	public EMelnevoServerState getAndBroadcastServerState(NamedServerDetails server) {
		LOGGER.traceEntry(null, server);
		try {
			tryCall(false, server, IIdeServiceClient::getProjects);
			boolean licenseValid = tryCall(false, server, IIdeServiceClient::hasValidLicense);
			// LICENSE_INVALID is only returned here; the state broadcast by the calls above is
			// whatever deduceNextServerState produced.
			if (!licenseValid) {
				return LOGGER.traceExit(EMelnevoServerState.LICENSE_INVALID);
			}
		} catch (ServiceCallException e) {
			// Any ServiceCallException from either call is mapped to a state instead of being
			// rethrown, so this method never throws it.
			LOGGER.catching(e);
			return LOGGER.traceExit(MelnevoConnectorUtils.deduceServerStateFromException(e));
		}

		return LOGGER.traceExit(EMelnevoServerState.REACHABLE);
	}

	@Override
	public FindingsWithCount getFindings(NamedServerDetails server, PublicProjectId melnevoProject,
										 UniformPath uniformPath,
										 boolean caseInsensitivePath,
										 CommitDescriptor commit, boolean includeSubpaths, String baseline) throws ServiceCallException, ProjectNotFoundException, BranchNotFoundException {
		// Rejects an empty project id with an IllegalArgumentException before any server contact,
		// so no state is broadcast in that case. The same check guards the other project-based
		// methods.
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject, uniformPath, commit, includeSubpaths, baseline);

		FindingsWithCount result;
		// Chooses the recursive endpoint when subpaths are requested; both branches map the same
		// two API exceptions.
		if (includeSubpaths) {
			result = tryCall(false, server, client -> client.getFindingsRecursive(
					melnevoProject.toString(), uniformPath.toString(), caseInsensitivePath, commit, baseline, false),
					ProjectNotFoundException.class, BranchNotFoundException.class);
		} else {
			result = tryCall(false, server, client -> client.getFindings(
					melnevoProject.toString(), uniformPath.toString(), caseInsensitivePath, commit, baseline, false),
					ProjectNotFoundException.class, BranchNotFoundException.class);
		}

		return LOGGER.traceExit(result);
	}

	@Override
	public IdeCheckDescription getCheckDescription(NamedServerDetails server, String melnevoProject, Finding finding)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException, CheckDescriptionNotFoundException {
		checkArgument(!StringUtils.isEmpty(melnevoProject));
		LOGGER.traceEntry(null, server, melnevoProject, finding);

		IdeCheckDescription result = tryCall(false, server, client -> client.getCheckDescription(melnevoProject,
				finding), ProjectNotFoundException.class, ApiNotSupportedException.class,
				CheckDescriptionNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	public List<ProjectMapping> getProjectMappings(NamedServerDetails server, PublicProjectId melnevoProject,
												   String branchName,
												   List<String> relativePaths) throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject, branchName, relativePaths);

		List<ProjectMapping> result = tryCall(false, server,
				client -> client.calculateProjectMappings(melnevoProject.toString(), relativePaths, branchName));
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<String> getFileExtensionsForProject(NamedServerDetails server, PublicProjectId melnevoProject) throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject);

		Set<String> result = tryCall(false, server,
				client -> client.getFileExtensionsForProject(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public String addFindingBlacklistInfo(NamedServerDetails server, PublicProjectId melnevoProject, String branchName,
										  FindingBlacklistInfo blacklistInfo) throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject, branchName, blacklistInfo);

		String result = tryCall(false, server,
				client -> client.addFindingBlacklistInfo(melnevoProject.toString(), blacklistInfo, branchName));
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<PublicProjectId> getProjects(NamedServerDetails server) throws ServiceCallException {
		LOGGER.traceEntry(null, server);

		Set<String> response = tryCall(false, server, IIdeServiceClient::getProjects);
		// Ids that map to equal PublicProjectId values collapse into one entry of the set.
		Set<PublicProjectId> result = response.stream().map(PublicProjectId::new).collect(Collectors.toSet());
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<String> getBranches(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject);

		Set<String> result = tryCall(false, server, client -> client.getActiveBranches(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public String getDefaultBranch(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject);

		String result = tryCall(false, server, client -> client.getDefaultBranch(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public String getSourceCode(NamedServerDetails server, PublicProjectId melnevoProject, String uniformPath,
								CommitDescriptor commit)
			throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject, uniformPath, commit);

		String result =
				tryCall(false, server, client -> client.getSourceCode(melnevoProject.toString(), uniformPath, commit));
		return LOGGER.traceExit(result);
	}

	@Override
	public List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, PublicProjectId melnevoProject,
													   RevisionDescriptor revisionDescriptor)
			throws ServiceCallException, ProjectNotFoundException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject, revisionDescriptor);

		// ProjectNotFoundException is passed to the caller; any other API exception from this call
		// becomes an AssertionError.
		List<CommitDescriptor> result = tryCall(false, server, client -> client.getCommitsForRevision(
				melnevoProject.toString(), toExternalRepresentation(revisionDescriptor)),
				ProjectNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	/**
	 * Produces the revision alone, or the revision, an '@' and the repository URI when a URI is
	 * present. The URI goes through UriUtils.ensurePathHasTrailingSlash before it is appended.
	 */
	private static String toExternalRepresentation(RevisionDescriptor revisionDescriptor) {
		StringBuilder externalRepresentation = new StringBuilder(revisionDescriptor.getRevision());
		if (revisionDescriptor.getRepositoryUri() != null) {
			externalRepresentation.append("@");
			String repositoryUri =
					UriUtils.ensurePathHasTrailingSlash(revisionDescriptor.getRepositoryUri()).toString();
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
	public String uploadPreCommitData(NamedServerDetails server, PublicProjectId melnevoProject,
									  CommitDescriptor baseCommit,
									  Map<UniformPath, String> updatedUniformPaths,
									  Set<UniformPath> removedUniformPaths) throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		// Suppliers defer building the log arguments, and only the key set of the updated paths is
		// logged, not the file contents.
		LOGGER.traceEntry((String) null, () -> server, () -> melnevoProject, () -> baseCommit, updatedUniformPaths::keySet,
				() -> removedUniformPaths);

		PreCommitUploadData data = new PreCommitUploadData(updatedUniformPaths, removedUniformPaths);
		// Passes true: a successful upload proves the license and clears a stored LICENSE_INVALID.
		// The other pre-commit calls below do the same.
		String result =
				tryCall(true, server, client -> client.uploadPreCommitData(melnevoProject.toString(), baseCommit,
						data));
		return LOGGER.traceExit(result);
	}

	@Override
	public Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject);

		Optional<FindingDelta> result = tryCall(true, server,
				client -> client.getPreCommitResult(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}


	@Override
	public PreCommitResult requestPreCommit3Result(
			NamedServerDetails server,
			PublicProjectId projectId,
			String branch,
			PreCommitUploadData uploadData) throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException {
		checkArgument(!StringUtils.isEmpty(projectId.toString()));
		LOGGER.traceEntry(null, server, projectId);

		PreCommitResult result = tryCall(true, server, client -> client.requestPreCommit3Result(projectId.toString(), branch, uploadData), ApiNotSupportedException.class, ProjectNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	public PreCommitResult pollPreCommit3Result(
			NamedServerDetails server,
			PublicProjectId projectId,
			String token,
			Collection<String> allUniformPaths) throws ServiceCallException, ApiNotSupportedException {
		checkArgument(!StringUtils.isEmpty(projectId.toString()));
		LOGGER.traceEntry(null, server);

		PreCommitResult result = tryCall(true, server, client -> client.pollPreCommit3Result(projectId.toString(), token, allUniformPaths), ApiNotSupportedException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> getBaselines(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject);

		List<String> result = tryCall(false, server, client -> client.getBaselines(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<PrioritizableTestPre80> getTestsImpactedByCommit(
			NamedServerDetails server,
			PublicProjectId melnevoProject,
			CommitDescriptor commit, String... partitions) throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		// Casting to Object[] passes each partition as its own log argument rather than as a
		// single array object.
		LOGGER.traceEntry(null, server, melnevoProject, commit, (Object[]) partitions);

		List<PrioritizableTestPre80> result =
				tryCall(false, server, client -> client.getTestsImpactedByCommit(melnevoProject.toString(), commit,
						partitions));
		return LOGGER.traceExit(result);
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(NamedServerDetails server, PublicProjectId melnevoProject) throws ServiceCallException {
		checkArgument(!StringUtils.isEmpty(melnevoProject.toString()));
		LOGGER.traceEntry(null, server, melnevoProject);
		String result = tryCall(false, server, client -> client.resolveMelnevoIdToSapSystemID(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public String updateSapSystem(NamedServerDetails server, String sapSystemId) throws ServiceCallException {
		LOGGER.traceEntry(null, server, sapSystemId);
		String result = tryCall(false, server, client -> client.updateSapSystem(sapSystemId));
		return LOGGER.traceExit(result);
	}

	@Override
	public boolean isUpdatingSapSystem(NamedServerDetails server, String sapSystemId, String updateId) throws ServiceCallException {
		LOGGER.traceEntry(null, server, sapSystemId);
		boolean result = tryCall(false, server, client -> client.isUpdatingSapSystem(sapSystemId, updateId));
		return LOGGER.traceExit(result);
	}

	//CHECKSTYLE:OFF OverloadMethodsDeclarationOrderCheck - Better not to split these functions.

	/**
	 * Passes a call onto the found client for the server that doesn't throw any api exception
	 * <p>
	 * Tries to call the given server, returns the result and broadcasts the server-state. A
	 * {@link ServiceCallException} is rethrown; any api exception results in an {@link AssertionError}.
	 */
	private <T> T tryCall(boolean callRequiresLicense,
						  NamedServerDetails server,
						  IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall) throws ServiceCallException {
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Passes a call onto the found client for the server with one possible api exception
	 * <p>
	 * Tries to call the given server, returns the result and broadcasts the server-state. A
	 * {@link ServiceCallException} is rethrown.
	 * <p>
	 * An api exception of the possible type is rethrown; any other api exception results in an {@link AssertionError}.
	 */
	private <T, E1 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense, NamedServerDetails server,
													   IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
													   Class<E1> possibleException1) throws ServiceCallException, E1 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// Only the listed type passes through unchanged; subclasses also match because
			// isInstance is used.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			}
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Passes a call onto the found client for the server with two possible api exceptions
	 * <p>
	 * Tries to call the given server, returns the result and broadcasts the server-state. A
	 * {@link ServiceCallException} is rethrown.
	 * <p>
	 * An api exception of one of the possible types is rethrown; any other api exception results in an
	 * {@link AssertionError}.
	 */
	private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense, NamedServerDetails server,
																					IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
																					Class<E1> possibleException1, Class<E2> possibleException2) throws ServiceCallException, E1, E2 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// Checked in declaration order, so when one type is a subclass of the other, the first
			// matching class is the one that is rethrown.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			} else if (possibleException2.isInstance(e)) {
				throw LOGGER.throwing(possibleException2.cast(e));
			}
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Passes a call onto the found client for the server with three possible api exceptions
	 * <p>
	 * Tries to call the given server, returns the result and broadcasts the server-state. A
	 * {@link ServiceCallException} is rethrown.
	 * <p>
	 * An api exception of one of the possible types is rethrown; any other api exception results in an
	 * {@link AssertionError}.
	 */
	private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase, E3 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense, NamedServerDetails server,
																												 IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
																												 Class<E1> possibleException1, Class<E2> possibleException2, Class<E3> possibleException3) throws ServiceCallException, E1, E2, E3 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// Same first-match order as in the two-type overload.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			} else if (possibleException2.isInstance(e)) {
				throw LOGGER.throwing(possibleException2.cast(e));
			} else if (possibleException3.isInstance(e)) {
				throw LOGGER.throwing(possibleException3.cast(e));
			}
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}
	//CHECKSTYLE:ON OverloadMethodsDeclarationOrderCheck - Better not to split these functions.

	/**
	 * A common method that actually calls the client for the given server, loading it from the cache.
	 * <p>
	 * Tries to call the given server, returns the result and broadcasts the server-state. Since all potential API
	 * exceptions extend {@link ApiExceptionBase}, that type can be given as generic bounds and the methods above
	 * decide which of them are passed on.
	 */
	private <T, E extends ApiExceptionBase> T callAndBroadcastServerState(boolean callRequiresLicense,
																		  NamedServerDetails server,
																		  IServiceCallFunction<IIdeServiceClient, T, E> serviceCall) throws ServiceCallException, E {
		// The state is broadcast only after the call returns. An ApiExceptionBase thrown by the
		// call leaves the broadcast state unchanged, while a ServiceCallException from loading or
		// calling the client sets a state deduced from that exception.
		try {
			IIdeServiceClient client = loadServiceClientFromCache(server);
			T result = serviceCall.apply(client);

			// A server with no recorded state is treated as UNREACHABLE, which
			// deduceNextServerState always turns into REACHABLE after a successful call.
			EMelnevoServerState currentState =
					stateBroadcast.getServerState(server).orElse(EMelnevoServerState.UNREACHABLE);
			EMelnevoServerState newState = deduceNextServerState(currentState, callRequiresLicense);
			stateBroadcast.updateServerState(server, newState);

			return result;
		} catch (ServiceCallException e) {
			stateBroadcast.updateServerState(server, MelnevoConnectorUtils.deduceServerStateFromException(e));
			throw e;
		}
	}

	/**
	 * LICENSE_INVALID is sticky across calls that do not need a license, for example getBranches.
	 * Only a successful license-requiring call, such as a pre-commit upload, replaces it with
	 * REACHABLE. Every other earlier state becomes REACHABLE.
	 */
	private static EMelnevoServerState deduceNextServerState(EMelnevoServerState previousState,
															   boolean callRequiresLicense) {
		if (!callRequiresLicense && previousState == EMelnevoServerState.LICENSE_INVALID) {
			return EMelnevoServerState.LICENSE_INVALID;
		} else {
			return EMelnevoServerState.REACHABLE;
		}
	}

	/**
	 * Builds the user agent string with predefined representations of «unknown» for null or empty values.
	 *
	 * @param product The name of the IDE that will be sent.
	 * @param version The version of the IDE or plugin that will be sent.
	 * @param comment The extra information, usually in brackets, about the plugin or extension.
	 * @return An appropriate user agent string based on the given properties or a default representing missing values.
	 */
	public static String buildUserAgent(@Nullable String product, @Nullable String version,
										@Nullable String comment) {
		// Null and empty are handled alike. For example, a null product, version "1.2" and an
		// empty comment give "unknown/1.2"; with the comment "x" the result is "unknown/1.2 (x)".
		if (StringUtils.isEmpty(product)) {
			product = "unknown";
		}
		if (StringUtils.isEmpty(version)) {
			version = "unknown";
		}
		if (StringUtils.isEmpty(comment)) {
			return String.format("%s/%s", product, version);
		} else {
			return String.format("%s/%s (%s)", product, version, comment);
		}
	}

	/**
	 * Builds a default java-comment part of the user agent based on the java properties
	 * @return The generated java-comment.
	 */
	public static String buildJavaUserAgent() {
		// A missing java.version or java.vm.name property falls back to "unknown" or drops the
		// comment, so this method never fails on absent properties.
		return buildUserAgent("Java", System.getProperty("java.version"), System.getProperty("java.vm.name"));
	}
}
