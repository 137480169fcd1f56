/*
 * Implements the connector service by sending each request through a cached service client for the
 * target server and recording the server's state after every call. A client is created lazily for
 * each distinct URL, username and password. Creation tries Melnevo71IdeServiceClient,
 * Melnevo65IdeServiceClient and Melnevo60IdeServiceClient in that order and keeps the first one
 * that is created without error. Every public operation hands a lambda to
 * callAndBroadcastServerState. That method loads the client, runs the call, and publishes a state
 * derived from the success or from the thrown exception before it returns or rethrows. The
 * injected broadcast service holds that per-server state, and these calls both read and write it.
 */
package com.melnevo.ide.commons.client.services.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallBiFunction;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.ide.commons.client.impl.Melnevo60IdeServiceClient;
import com.melnevo.ide.commons.client.impl.Melnevo65IdeServiceClient;
import com.melnevo.ide.commons.client.impl.Melnevo71IdeServiceClient;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.util.UriUtils;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Melnevo connector that calls a remote Melnevo server's API. */
public class MelnevoConnectorService implements IMelnevoConnectorService {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoConnectorService.class);

	private final IServerStateBroadcastService stateBroadcast;
	private final IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor;

	/** Create a MelnevoConnectorService that caches ServiceClients and broadcasts Server States. */
	public MelnevoConnectorService(IServerStateBroadcastService stateBroadcast) {
		// ServiceClientUtils::getHttpClient becomes the factory that builds an HTTP client from
		// server details for every client creator.
		this(stateBroadcast, ServiceClientUtils::getHttpClient);
	}

	/**
	 * For testing purposes only. Allows to pass in a http client factory method which can create a mocked service client
	 * to fake server answers.
	 */
	@VisibleForTesting
	MelnevoConnectorService(IServerStateBroadcastService stateBroadcast,
							  IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor) {
		// The factory stored here is passed to every creator in createServiceClient, so a
		// substituted factory reaches each client version.
		this.stateBroadcast = stateBroadcast;
		this.httpClientConstructor = httpClientConstructor;
	}

	/** Holds the cached service clients per URL and credentials. */
	private final LoadingCache<CacheKey, IIdeServiceClient> serviceClientCache =
			CacheBuilder.newBuilder().build(new CacheLoader<CacheKey, IIdeServiceClient>() {
				// The builder sets no size or expiry limit, so a loaded client stays cached for
				// the life of this service.
				@Override
				public IIdeServiceClient load(CacheKey key) throws ServiceCallException {
					// Runs only on a cache miss. Guava does not cache a failed load, so a later
					// call for the same key tries all creators again.
					return createServiceClient(key.server);
				}
			});

	/**
	 * Cache key for a {@link #serviceClientCache} entry.
	 */
	@VisibleForTesting
	static final class CacheKey {

		/**
		 * The whole details object is kept, but only URL, username and password decide identity.
		 * Details that match in those three fields share one client, built from whichever key
		 * first triggered the load.
		 */
		private final NamedServerDetails server;

		CacheKey(NamedServerDetails server) {
			// A null server fails here with NullPointerException, before the cache is touched.
			this.server = Objects.requireNonNull(server);
		}

		@Override
		public int hashCode() {
			// Hashes exactly the three fields that equals compares, which keeps hashCode
			// consistent with equals. The differing field order does not matter.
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
			// Objects.equals is null-safe, so two keys that both lack a password compare equal
			// when URL and username match.
			return Objects.equals(server.getUrl(), that.server.getUrl()) &&
					Objects.equals(server.getUsername(), that.server.getUsername()) &&
					Objects.equals(server.getPassword(), that.server.getPassword());
		}

		@Override
		public String toString() {
			return ToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}

	/** Tries to establish a connection to a Melnevo server with various client libraries, until one works. */
	@VisibleForTesting
	IIdeServiceClient createServiceClient(NamedServerDetails server) throws ServiceCallException {
		// List order sets priority: the first creator whose create call returns wins, and later
		// creators are not tried.
		ImmutableList<IServiceCallBiFunction<ServerDetails, IServiceCallFunction<ServerDetails, CloseableHttpClient>, IIdeServiceClient>> creators =
				ImmutableList
						.of(Melnevo71IdeServiceClient::create,
								Melnevo65IdeServiceClient::create, Melnevo60IdeServiceClient::create);
		// Created only on the first failure, so a first-try success never builds an exception.
		ServiceCallException exception = null;
		for (IServiceCallBiFunction<ServerDetails, IServiceCallFunction<ServerDetails, CloseableHttpClient>, IIdeServiceClient> creator : creators) {
			try {
				return creator.apply(server, httpClientConstructor);
			} catch (ServiceCallException e) {
				// Each failure is added as a suppressed exception to one exception that names the
				// URL. If the first two creators fail and the third succeeds, its client is
				// returned and the collected exception is dropped. If all three fail, the
				// exception carries three suppressed causes.
				if (exception == null) {
					exception = new ServiceCallException(
							String.format("Unable to establish a connection to <%s>", server.getUrl()));
				}
				exception.addSuppressed(e);
			}
		}
		// The creator list is never empty, so reaching this point means every creator threw and
		// exception is non-null.
		throw exception;
	}

	/** Returns one of the cached service clients per URL and credential pair. */
	private IIdeServiceClient loadServiceClientFromCache(NamedServerDetails server)
			throws ServiceCallException {
		try {
			// A fresh key is built on each call. Because equality uses URL and credentials, it
			// still finds the existing entry.
			return serviceClientCache.get(new CacheKey(server));
		} catch (ExecutionException e) {
			// The ExecutionException carries the creator's ServiceCallException as its cause.
			// Wrapping it again keeps this method's declared checked exception.
			throw new ServiceCallException(e);
		}
	}

	@Override
	public EMelnevoServerState getAndBroadcastServerState(NamedServerDetails server) {
		LOGGER.traceEntry(null, server);
		try {
			// The project list is discarded. The call only checks that the server answers with
			// these credentials, and a failure here skips the license check.
			callAndBroadcastServerState(server, IIdeServiceClient::getProjects);
			// The boolean only picks the value returned below. The state broadcast after this call
			// comes from deduceNextServerState with callRequiresLicense false.
			boolean isLicenseValid = callAndBroadcastServerState(server, IIdeServiceClient::hasValidLicense);
			if (!isLicenseValid) {
				return LOGGER.traceExit(EMelnevoServerState.LICENSE_INVALID);
			}
			return LOGGER.traceExit(EMelnevoServerState.REACHABLE);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// Uses the same deduction that callAndBroadcastServerState has already broadcast for
			// this exception.
			return LOGGER.traceExit(MelnevoConnectorUtils.deduceServerStateFromException(e));
		}
	}

	@Override
	public FindingsWithCount getFindings(NamedServerDetails server, PublicProjectId melnevoProject,
			UniformPath uniformPath, boolean caseInsensitivePath, CommitDescriptor commit, boolean includeSubpaths,
			String baseline) throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject, uniformPath, commit, includeSubpaths, baseline);
		try {
			FindingsWithCount result;
			// includeSubpaths selects the recursive or the single-path query. Both pass the path
			// as its string form and the same fixed false final argument.
			if (includeSubpaths) {
				result = callAndBroadcastServerState(server, client -> client
						.getFindingsRecursive(melnevoProject, uniformPath.toString(), caseInsensitivePath, commit,
								baseline, false));
			} else {
				result = callAndBroadcastServerState(server, client -> client.getFindings(melnevoProject,
						uniformPath.toString(), caseInsensitivePath, commit, baseline, false));
			}
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public List<ProjectMapping> getProjectMappings(NamedServerDetails server, PublicProjectId melnevoProject,
			String branchName, List<String> relativePaths) throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject, branchName, relativePaths);
		try {
			List<ProjectMapping> result = callAndBroadcastServerState(server,
					client -> client
							.calculateProjectMappings(melnevoProject, relativePaths, branchName));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public Set<ELanguage> getLanguagesForProject(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject);
		try {
			Set<ELanguage> result = callAndBroadcastServerState(server,
					client -> client.getLanguagesForProject(melnevoProject));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public Set<String> getFileExtensionsForProject(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject);
		try {
			Set<String> result = callAndBroadcastServerState(server,
					client -> client.getFileExtensionsForProject(melnevoProject));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public String addFindingBlacklistInfo(NamedServerDetails server, PublicProjectId melnevoProject,
			String branchName, FindingBlacklistInfo blacklistInfo) throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject, branchName, blacklistInfo);
		try {
			String result = callAndBroadcastServerState(server,
					client -> client.addFindingBlacklistInfo(melnevoProject, blacklistInfo, branchName));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public Set<PublicProjectId> getProjects(NamedServerDetails server) throws ServiceCallException {
		LOGGER.traceEntry(null, server);
		try {
			Set<ProjectInfo> projectInfos = callAndBroadcastServerState(server, IIdeServiceClient::getProjects);
			// A ProjectInfo can hold several public IDs. They are flattened into one set, so an ID
			// that appears in more than one project appears once.
			Set<PublicProjectId> publicProjectIds = projectInfos.stream().map(ProjectInfo::getPublicIds)
					.flatMap(Collection::stream)
					.collect(Collectors.toSet());
			return LOGGER.traceExit(publicProjectIds);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public Set<String> getBranches(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject);
		try {
			Set<String> result = callAndBroadcastServerState(server,
					client -> client.getActiveBranches(melnevoProject));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public String getDefaultBranch(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject);
		try {
			String result = callAndBroadcastServerState(server,
					client -> client.getDefaultBranch(melnevoProject));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public String getSourceCode(NamedServerDetails server, PublicProjectId melnevoProject,
			String uniformPath, CommitDescriptor commit) throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject, uniformPath, commit);
		try {
			String result = callAndBroadcastServerState(server,
					client -> client.getSourceCode(melnevoProject, uniformPath, commit));
			// Only the length is traced, not the source text. A null result is logged as 0 chars
			// and returned unchanged.
			LOGGER.traceExit("{} chars", result == null ? 0 : result.length());
			return result;
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, PublicProjectId melnevoProject,
			RevisionDescriptor revisionDescriptor) throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject, revisionDescriptor);
		try {
			List<CommitDescriptor> result = callAndBroadcastServerState(server,
					client -> client
							.getCommitsForRevision(melnevoProject, toExternalRepresentation(revisionDescriptor)));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	/**
	 * Converts the descriptor to its external String representation "<revision>", followed by "@<repositoryUri>" if a
	 * repository URI is set.
	 */
	private static String toExternalRepresentation(RevisionDescriptor revisionDescriptor) {
		// The StringBuilder starts from the revision. For revision r1 and a repository URI whose
		// path is /repo, the result is r1@ followed by that URI with the path changed to /repo/.
		// With no URI, the result is just r1.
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
		try {
			PreCommitServerLimits result = callAndBroadcastServerState(server,
					IIdeServiceClient::getPreCommitServerLimits);
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public String uploadPreCommitData(NamedServerDetails server, PublicProjectId melnevoProject,
			CommitDescriptor baseCommit,
			Map<UniformPath, String> updatedUniformPaths, Set<UniformPath> removedUniformPaths)
			throws ServiceCallException {
		// The cast picks the Supplier overload, so these values are built only when trace logging
		// is on. Only the keys of the updated paths are logged, not the file contents.
		LOGGER.traceEntry((String) null, () -> server, () -> melnevoProject, () -> baseCommit,
				() -> updatedUniformPaths.keySet(), () -> removedUniformPaths);
		try {
			// The changed and removed paths are packaged before the call, so the lambda captures
			// one immutable reference.
			PreCommitUploadData data = new PreCommitUploadData(updatedUniformPaths, removedUniformPaths);
			// Passing true means a successful upload sets the state to REACHABLE even if it was
			// LICENSE_INVALID before.
			String result = callAndBroadcastServerState(
					true, server,
					client -> client.uploadPreCommitData(melnevoProject, baseCommit, data)
			);
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject);
		try {
			// Like the upload, a successful fetch counts as proof of a valid license and clears
			// LICENSE_INVALID.
			Optional<FindingDelta> result = callAndBroadcastServerState(
					true, server,
					client -> client.getPreCommitResult(melnevoProject)
			);
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public List<String> getBaselines(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject);
		try {
			List<String> result = callAndBroadcastServerState(server, client -> client.getBaselines(melnevoProject));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public List<PrioritizableTestPre80> getTestsImpactedByCommit(NamedServerDetails server,
			PublicProjectId melnevoProject, CommitDescriptor commit,
			String... partitions) throws ServiceCallException {
		// partitions is a varargs array. It is an empty array when the caller passes none, and it
		// is forwarded to the client unchanged.
		LOGGER.traceEntry(null, server, melnevoProject, commit, partitions);
		try {
			List<PrioritizableTestPre80> result = callAndBroadcastServerState(server,
					client -> client.getTestsImpactedByCommit(melnevoProject, commit, partitions));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}

	}

	@Override
	public LineCoverageInfo getTestCoverage(NamedServerDetails server, PublicProjectId melnevoProject,
			String uniformPath, CommitDescriptor commit) throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject, uniformPath, commit);
		try {
			LineCoverageInfo result = callAndBroadcastServerState(server,
					client -> client.getTestCoverage(melnevoProject, uniformPath, commit));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry(null, server, melnevoProject);
		try {
			String result = callAndBroadcastServerState(server,
					client -> client.resolveMelnevoIdToSapSystemID(melnevoProject));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public String updateSapSystem(NamedServerDetails server, String sapSystemId) throws ServiceCallException {
		LOGGER.traceEntry(null, server, sapSystemId);
		try {
			String result = callAndBroadcastServerState(server,
					client -> client.updateSapSystem(sapSystemId));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public boolean isUpdatingSapSystem(NamedServerDetails server, String sapSystemId, String updateId)
			throws ServiceCallException {
		// updateId is passed to the client but is not included in the trace entry.
		LOGGER.traceEntry(null, server, sapSystemId);
		try {
			boolean result = callAndBroadcastServerState(server,
					client -> client.isUpdatingSapSystem(sapSystemId, updateId));
			return LOGGER.traceExit(result);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		}
	}

	private <T> T callAndBroadcastServerState(NamedServerDetails server,
			IServiceCallFunction<IIdeServiceClient, T> serviceCall) throws ServiceCallException {
		// Defaults to false, so a success through this overload never clears a LICENSE_INVALID
		// state.
		return callAndBroadcastServerState(false, server, serviceCall);
	}

	private <T> T callAndBroadcastServerState(boolean callRequiresLicense, NamedServerDetails server,
			IServiceCallFunction<IIdeServiceClient, T> serviceCall) throws ServiceCallException {
		try {
			// A failure to create or load the client lands in the same catch as a failed call, so
			// connection problems also update the broadcast state.
			IIdeServiceClient client = loadServiceClientFromCache(server);

			T result = serviceCall.apply(client);

			// The state is read only after the call succeeds. A server with no recorded state is
			// treated as UNREACHABLE, which the next step turns into REACHABLE.
			EMelnevoServerState currentState = stateBroadcast.getServerState(server)
					.orElse(EMelnevoServerState.UNREACHABLE);
			EMelnevoServerState newState = deduceNextServerState(currentState, callRequiresLicense);
			// The state is published before the result is returned, so callers that check the
			// broadcast afterward see the updated value.
			stateBroadcast.updateServerState(server, newState);

			return result;
		} catch (ServiceCallException e) {
			// Every ServiceCallException updates the state and is then rethrown unchanged. Runtime
			// exceptions from the call pass through without a state update.
			stateBroadcast.updateServerState(server, MelnevoConnectorUtils.deduceServerStateFromException(e));
			throw e;
		}
	}

	/**
	 * Deduces the server state after a successful call. An invalid license is kept unless the call required a valid
	 * license.
	 */
	private static EMelnevoServerState deduceNextServerState(EMelnevoServerState previousState,
			boolean callRequiresLicense) {
		// With previous LICENSE_INVALID and false, the state stays LICENSE_INVALID. With previous
		// LICENSE_INVALID and true, it becomes REACHABLE. Any other previous state, such as
		// UNREACHABLE, becomes REACHABLE whatever the flag.
		if (callRequiresLicense || previousState != EMelnevoServerState.LICENSE_INVALID) {
			return EMelnevoServerState.REACHABLE;
		}
		return EMelnevoServerState.LICENSE_INVALID;
	}
}
