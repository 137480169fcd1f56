/*
 * Sends IDE requests to a server through a cached protocol client and publishes the server's state
 * after each call. Each public method checks its project ID where it has one, traces its arguments
 * and hands a lambda to one of the tryCall overloads. Those overloads let only the listed
 * ApiExceptionBase subtypes reach the caller and turn any other subtype into an AssertionError.
 * Every server call goes through callAndBroadcastServerState. It takes a client from a cache keyed
 * by URL, user name and password, creating one on first use from the first creator in a fixed list
 * that succeeds, and then writes the resulting state to the shared broadcast service. Static
 * helpers at the end build HTTP user agent strings.
 */
package com.melnevo.ide.commons.client.services.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;
import static java.util.Objects.requireNonNull;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.ApiExceptionBase;
import com.melnevo.ide.commons.client.ApiNotSupportedException;
import com.melnevo.ide.commons.client.BranchNotFoundException;
import com.melnevo.ide.commons.client.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.ide.commons.client.IServiceClientCreator;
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
import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.util.UriUtils;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Basic implementation of a {@link IMelnevoConnectorService} which connects to a Melnevo server in order to
 * execute {@link IIdeServiceClient} methods.
 */
public class MelnevoConnectorService implements IMelnevoConnectorService {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoConnectorService.class);

	/**
	 * Used for both a null and an empty project ID, since every check below tests them together
	 * with isNullOrEmpty.
	 */
	private static final String PROJECT_ID_NULL_ERROR_MESSAGE = "Project ID cannot be empty";

	/**
	 * Shared state store: each call here reads the server's current state from it after a success
	 * and writes a new one after a success or a connection failure, so whatever state it already
	 * holds affects what gets broadcast next.
	 */
	private final IServerStateBroadcastService stateBroadcast;
	/**
	 * Passed to every client creator when a client is built; held as an immutable copy, so later
	 * changes to the caller's array do not change the agents that are sent.
	 */
	private final ImmutableList<String> userAgents;

	public MelnevoConnectorService(IServerStateBroadcastService stateBroadcast, String... userAgents) {
		this.stateBroadcast = stateBroadcast;
		// ImmutableList.copyOf throws NullPointerException for a null element, so a null agent
		// fails here at construction instead of at the first connection attempt.
		this.userAgents = ImmutableList.copyOf(userAgents);
	}

	/**
	 * Key of the service client cache. Servers are considered equal if their URL, user name and password match.
	 */
	@VisibleForTesting
	final static class CacheKey {

		/** The server instance we want to contact. */
		private final NamedServerDetails server;

		private CacheKey(NamedServerDetails server) {
			// Rejecting a null server here lets hashCode and equals dereference it without further
			// checks.
			this.server = Objects.requireNonNull(server);
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields that equals compares, which keeps equal keys in the
			// same bucket as the cache requires; the field order differs but has no effect on
			// that. Other server details, such as isTrustAllCertificates, are not part of the key,
			// so servers that differ only in them share the one client built from whichever was
			// loaded first.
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
			// Objects.equals treats two null values as equal, so two servers without credentials
			// match on URL alone.
			return Objects.equals(server.getUrl(), that.server.getUrl()) &&
					Objects.equals(server.getUsername(), that.server.getUsername()) &&
					Objects.equals(server.getPassword(), that.server.getPassword());
		}

		@Override
		public String toString() {
			// Built by reflection over the key's fields, so the output follows whatever fields the
			// key holds.
			return ToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}

	/**
	 * Creates a service client, trying the clients for newer Melnevo versions first.
	 */
	/* package */ @VisibleForTesting
	IIdeServiceClient createServiceClient(NamedServerDetails server) throws ServiceCallException {
		// The loop below returns the first creator that succeeds, so this order decides which
		// client is used when several would work. A new creator must be inserted at the position
		// that matches the priority it should have.
		ImmutableList<IServiceClientCreator> creators = ImmutableList.of(
				Melnevo87IdeServiceClient::create,
				Melnevo71IdeServiceClient::create,
				Melnevo67IdeServiceClient::create,
				Melnevo65IdeServiceClient::create,
				Melnevo60IdeServiceClient::create);
		// Built once and shared by all attempts, so each creator receives identical credentials
		// and the same certificate-trust flag.
		AuthenticationInfo authenticationInfo = new AuthenticationInfo(
				server.getUsername(), server.getPassword(), server.isTrustAllCertificates()
		);
		// Created before the loop so that each failed attempt can be attached to it as a
		// suppressed exception; if all five creators fail, the thrown exception carries every
		// cause in the order they were tried.
		ServiceCallException exception = new ServiceCallException(
				String.format("Unable to establish a connection to <%s>", server.getUrl()));
		for (IServiceClientCreator creator : creators) {
			try {
				// Only ServiceCallException moves the loop on to the next creator; any other
				// exception escapes at once, and the remaining creators are not tried.
				return creator.create(server.getUrl(), authenticationInfo, userAgents);
			} catch (ServiceCallException e) {
				exception.addSuppressed(e);
			}
		}
		// Reached only when every creator threw, so the message names the URL and the suppressed
		// list explains each failure.
		throw exception;
	}

	/**
	 * Cache of the service clients per server connection.
	 */
	private final LoadingCache<CacheKey, IIdeServiceClient> serviceClientCache =
			CacheBuilder.newBuilder().build(new CacheLoader<CacheKey, IIdeServiceClient>() {
				@Override
				public IIdeServiceClient load(CacheKey key) throws ServiceCallException {
					// Runs inside Guava's loader, so a ServiceCallException thrown here reaches
					// callers of get wrapped in an ExecutionException. A failed load stores
					// nothing, so the next request for the same key tries creation again. The
					// builder sets no size or expiry limit, so a loaded client stays for the life
					// of this service.
					return createServiceClient(key.server);
				}
			});

	/**
	 * Returns the service client for the specified connection. If a corresponding service client is already in the
	 * cache, re-uses that, otherwise caches a fresh service client.
	 */
	private IIdeServiceClient loadServiceClientFromCache(NamedServerDetails server) throws ServiceCallException {
		try {
			// A fresh key is built on every call, but it matches existing entries by value, so
			// repeated calls for the same URL and credentials reuse one client.
			return serviceClientCache.get(new CacheKey(server));
		} catch (ExecutionException e) {
			// Rewraps the loader's checked failure so that callAndBroadcastServerState sees a
			// ServiceCallException and records a state from it; the creator's exception ends up as
			// the cause of the wrapped ExecutionException.
			throw new ServiceCallException(e);
		}
	}

	@Override
	public EMelnevoServerState getAndBroadcastServerState(NamedServerDetails server) {
		LOGGER.traceEntry(null, server);
		try {
			// Probes the connection with a call whose result is thrown away; if the server cannot
			// be reached or no client can be created, it throws ServiceCallException and control
			// jumps to the catch below.
			tryCall(false, server, IIdeServiceClient::getProjects);

			// requireNonNull turns a null answer into a NullPointerException at this point, rather
			// than an unboxing failure. Both probes pass false, so a LICENSE_INVALID state that
			// was already broadcast is kept by them, while the value returned here depends only on
			// this answer.
			boolean licenseValid = requireNonNull(tryCall(false, server, IIdeServiceClient::hasValidLicense));
			if (!licenseValid) {
				return LOGGER.traceExit(EMelnevoServerState.LICENSE_INVALID);
			}
			return LOGGER.traceExit(EMelnevoServerState.REACHABLE);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// callAndBroadcastServerState has already broadcast a state derived from this same
			// exception, so the value returned here is derived the same way.
			return LOGGER.traceExit(MelnevoConnectorUtils.deduceServerStateFromException(e));
		}
	}

	@Override
	public FindingsWithCount getFindings(NamedServerDetails server, String publicProjectId,
										 UniformPath uniformPath, boolean caseInsensitivePath,
										 CommitDescriptor commit, boolean includeSubpaths, String baseline)
			throws ServiceCallException, ProjectNotFoundException, BranchNotFoundException {
		// Rejects both null and an empty ID with IllegalArgumentException before any tracing or
		// network access.
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId, uniformPath, commit, includeSubpaths, baseline);
		final FindingsWithCount result;
		// Chooses between the client's recursive and plain findings queries; apart from that
		// choice, both get the same arguments, with the path passed as its string form.
		if (includeSubpaths) {
			// Only ProjectNotFoundException and BranchNotFoundException from the client reach the
			// caller; any other ApiExceptionBase becomes an AssertionError.
			result = tryCall(false, server, client -> client.getFindingsRecursive(publicProjectId,
					uniformPath.toString(), caseInsensitivePath, commit, baseline, false),
					ProjectNotFoundException.class, BranchNotFoundException.class);
		} else {
			result = tryCall(false, server, client -> client.getFindings(publicProjectId,
					uniformPath.toString(), caseInsensitivePath, commit, baseline, false),
					ProjectNotFoundException.class, BranchNotFoundException.class);
		}
		return LOGGER.traceExit(result);
	}

	@Override
	public IdeCheckDescription getCheckDescription(NamedServerDetails server, String publicProjectId, Finding finding)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException, CheckDescriptionNotFoundException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId, finding);

		// Three subtypes pass through here (project not found, API not supported and description
		// not found), which is why this uses the three-type overload.
		IdeCheckDescription result = tryCall(false, server,
				(client) -> client.getCheckDescription(publicProjectId, finding), ProjectNotFoundException.class,
				ApiNotSupportedException.class, CheckDescriptionNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	public List<ProjectMapping> getProjectMappings(NamedServerDetails server, String publicProjectId,
												   String branchName, List<String> relativePaths)
			throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);

		LOGGER.traceEntry(null, server, publicProjectId, branchName, relativePaths);
		// No ApiExceptionBase subtype is listed, so any such exception from the client surfaces as
		// an AssertionError, and only ServiceCallException is declared.
		List<ProjectMapping> result = tryCall(false, server,
				(client) -> client.calculateProjectMappings(publicProjectId, relativePaths, branchName));
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<String> getFileExtensionsForProject(NamedServerDetails server, String publicProjectId)
			throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);

		LOGGER.traceEntry(null, server, publicProjectId);
		Set<String> result = tryCall(false, server, (client) -> client.getFileExtensionsForProject(publicProjectId));
		return LOGGER.traceExit(result);
	}


	@Override
	public boolean flagFindingAsFalsePositive(NamedServerDetails server, String publicProjectId,
											  IIdeIdentifiableFinding finding, long timestamp,
											  String branchName, String rationale)
			throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId, finding, timestamp, branchName, rationale);
		// The acting user sent to the server is taken from the connection details rather than from
		// a parameter; requireNonNull guards the unboxing of the Boolean result.
		boolean wasSuccessful = requireNonNull(tryCall(false, server,
				(client) -> client.flagFindingAsFalsePositive(publicProjectId, server.getUsername(), finding,
						timestamp, branchName, rationale)));
		return LOGGER.traceExit(wasSuccessful);
	}

	@Override
	public boolean flagFindingAsTolerated(NamedServerDetails server, String publicProjectId,
										  IIdeIdentifiableFinding finding, long timestamp,
										  String branchName, String rationale)
			throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId, finding, timestamp, branchName, rationale);
		// Mirrors the false-positive flag: same user source, same null guard and the same
		// exception handling.
		boolean wasSuccessful = requireNonNull(tryCall(false, server,
				(client) -> client.flagFindingAsTolerated(publicProjectId, server.getUsername(), finding,
						timestamp, branchName, rationale)));
		return LOGGER.traceExit(wasSuccessful);
	}

	@Override
	public Set<String> getProjects(NamedServerDetails server) throws ServiceCallException {
		LOGGER.traceEntry(null, server);
		// Passes false for the license flag, so a success does not lift a broadcast
		// LICENSE_INVALID state.
		Set<String> result = tryCall(false, server, IIdeServiceClient::getProjects);
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<String> getBranches(NamedServerDetails server, String publicProjectId) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId);
		// The project ID is checked, but the result set is returned exactly as the client gave it.
		Set<String> result = tryCall(false, server, (client) -> client.getActiveBranches(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public String getDefaultBranch(NamedServerDetails server, String publicProjectId) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId);
		String result = tryCall(false, server, (client) -> client.getDefaultBranch(publicProjectId));
		return LOGGER.traceExit(result);
	}
	
	@Override
	public String getSourceCode(NamedServerDetails server, String publicProjectId, String uniformPath,
								CommitDescriptor commit) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId, uniformPath, commit);
		String result = tryCall(false, server, (client) -> client.getSourceCode(publicProjectId, uniformPath, commit));
		return LOGGER.traceExit(result);
	}

	@Override
	public List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server,
												 String publicProjectId, RevisionDescriptor revisionDescriptor)
			throws ServiceCallException, ProjectNotFoundException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId, revisionDescriptor);
		// The revision is converted to its revision@repo text before the request is sent; only
		// ProjectNotFoundException passes through to the caller.
		List<CommitDescriptor> result = tryCall(false, server, client ->
						client.getCommitsForRevision(publicProjectId, toExternalRepresentation(revisionDescriptor)),
				ProjectNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	/**
	 * Converts the given descriptor to the external representation in the format <code>revision@repo</code>.
	 */
	private static String toExternalRepresentation(RevisionDescriptor revisionDescriptor) {
		// Starts from the bare revision; when the descriptor has no repository URI, the result is
		// only that revision, so revision r42 yields r42.
		StringBuilder externalRepresentation = new StringBuilder(revisionDescriptor.getRevision());
		if (revisionDescriptor.getRepositoryUri() != null) {
			externalRepresentation.append("@");
			// Adding the trailing slash makes URIs that differ only by a final slash produce the
			// same text; for example, revision r42 with a URI ending in /repo yields r42@ followed
			// by that URI ending in /repo/.
			String repositoryUri = UriUtils.ensurePathHasTrailingSlash(revisionDescriptor.getRepositoryUri()).toString();
			externalRepresentation.append(repositoryUri);
		}
		return externalRepresentation.toString();
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails server) throws ServiceCallException {
		LOGGER.traceEntry(null, server);
		// Passes false, so a successful answer keeps an existing LICENSE_INVALID state.
		PreCommitServerLimits result = tryCall(false, server,
				IIdeServiceClient::getPreCommitServerLimits);
		return LOGGER.traceExit(result);
	}

	@Override
	public String uploadPreCommitData(NamedServerDetails server,
									  String publicProjectId, CommitDescriptor baseCommit,
									  Map<UniformPath, String> updatedUniformPaths,
									  Set<UniformPath> removedUniformPaths)
			throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		// The (String) cast picks the overload that takes Supplier arguments, so the values are
		// only computed when trace logging is enabled, and only the key set of updatedUniformPaths
		// is logged, not the mapped strings.
		LOGGER.traceEntry((String) null, () -> server, () -> publicProjectId, () -> baseCommit,
				updatedUniformPaths::keySet, () -> removedUniformPaths);
		// Both collections are handed to the upload data object as given, after the project ID
		// check has passed.
		PreCommitUploadData data = new PreCommitUploadData(updatedUniformPaths, removedUniformPaths);
		// Passes true, so after a successful upload the broadcast state becomes REACHABLE even if
		// it was LICENSE_INVALID before.
		String result = tryCall(true, server,
				client -> client.uploadPreCommitData(publicProjectId, baseCommit, data));
		return LOGGER.traceExit(result);
	}

	@Override
	public Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, String publicProjectId) throws
			ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId);
		// Also passes true, with the same effect on a LICENSE_INVALID state as the upload above.
		Optional<FindingDelta> result = tryCall(true, server,
				client -> client.getPreCommitResult(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public PreCommitResult requestPreCommit3Result(NamedServerDetails server, String publicProjectId, String branch, PreCommitUploadData uploadData)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId);
		// Passes true like the other pre-commit calls; ApiNotSupportedException and
		// ProjectNotFoundException reach the caller, and any other ApiExceptionBase becomes an
		// AssertionError.
		PreCommitResult result = tryCall(true, server,
				client -> client.requestPreCommit3Result(publicProjectId, branch, uploadData),
				ApiNotSupportedException.class, ProjectNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	public PreCommitResult pollPreCommit3Result(NamedServerDetails server, String publicProjectId, String token, Collection<String> allUniformPaths) throws ServiceCallException, ApiNotSupportedException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		// Only the server is traced here, not the project ID, the token or the paths.
		LOGGER.traceEntry(null, server);
		PreCommitResult result = tryCall(true, server,
				client -> client.pollPreCommit3Result(publicProjectId, token, allUniformPaths), ApiNotSupportedException.class);
		return LOGGER.traceExit(result);
	}

	@Override
	public List<String> getBaselines(NamedServerDetails server, String publicProjectId) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId);
		// Passes false like the other read calls, so the license state is left as it is.
		List<String> result = tryCall(false, server, (client) -> client.getBaselines(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(NamedServerDetails server, String publicProjectId) throws ServiceCallException {
		checkArgument(!isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		LOGGER.traceEntry(null, server, publicProjectId);
		String result = tryCall(false, server, (client) -> client.resolveMelnevoIdToSapSystemID(publicProjectId));
		return LOGGER.traceExit(result);
	}

	@Override
	public String synchronizeAbapProjects(NamedServerDetails server, String sapSystemId) throws ServiceCallException {
		LOGGER.traceEntry(null, server, sapSystemId);
		// Unlike the project calls, nothing is checked here; the SAP system ID goes to the client
		// as given.
		String result = tryCall(false, server, (client) -> client.synchronizeAbapProjects(sapSystemId));
		return LOGGER.traceExit(result);
	}

	@Override
	public boolean isSynchronizingAbapProjects(NamedServerDetails server, String sapSystemId, String syncId) throws ServiceCallException {
		// syncId is passed to the client but is not traced.
		LOGGER.traceEntry(null, server, sapSystemId);
		// requireNonNull guards the unboxing of the Boolean answer, so a null from the client
		// becomes a NullPointerException here.
		boolean result = requireNonNull(tryCall(false, server, (client) -> client.isSynchronizingAbapProjects(sapSystemId, syncId)));
		return LOGGER.traceExit(result);
	}

	/**
	 * Calls the given service call function and translates any {@link ApiExceptionBase} into an
	 * {@link AssertionError}.
	 */
	private <T> T tryCall(boolean callRequiresLicense, NamedServerDetails server,
						  IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall) throws ServiceCallException {
		// All tryCall overloads follow the same pattern. ServiceCallException is logged and
		// rethrown unchanged, and any ApiExceptionBase subtype not listed becomes an
		// AssertionError that keeps the original as its cause, so callers only need to declare the
		// listed checked types.
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Calls the given service call function and translates unexpected {@link ApiExceptionBase}s into an
	 * {@link AssertionError}.
	 *
	 * @param possibleException1 Any occurrence of an exception with the given type is rethrown. All other exceptions
	 *                           are translated into an {@link AssertionError}.
	 */
	private <T, E1 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense, NamedServerDetails server,
													   IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
													   Class<E1> possibleException1)
			throws ServiceCallException, E1 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// Matching uses isInstance, so subclasses of the listed type are rethrown too; the
			// cast gives the compiler the declared type E1.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			}
			throw LOGGER
					.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Calls the given service call function and translates unexpected {@link ApiExceptionBase}s into an
	 * {@link AssertionError}.
	 *
	 * @param possibleException1 Any occurrence of an exception with the given type is rethrown. All other exceptions
	 *                           are translated into an {@link AssertionError}.
	 * @param possibleException2 Any occurrence of an exception with the given type is rethrown. All other exceptions
	 *                           are translated into an {@link AssertionError}.
	 */
	private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense,
																					NamedServerDetails server,
																					IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
																					Class<E1> possibleException1,
																					Class<E2> possibleException2)
			throws ServiceCallException, E1, E2 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// Checked in parameter order; both branches rethrow the same object, so overlapping
			// types give the same outcome.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			}
			if (possibleException2.isInstance(e)) {
				throw LOGGER.throwing(possibleException2.cast(e));
			}
			throw LOGGER
					.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Calls the given service call function and translates unexpected {@link ApiExceptionBase}s into an
	 * {@link AssertionError}.
	 *
	 * @param possibleException1 Any occurrence of an exception with the given type is rethrown. All other exceptions
	 *                           are translated into an {@link AssertionError}.
	 * @param possibleException2 Any occurrence of an exception with the given type is rethrown. All other exceptions
	 *                           are translated into an {@link AssertionError}.
	 * @param possibleException3 Any occurrence of an exception with the given type is rethrown. All other exceptions
	 *                           are translated into an {@link AssertionError}.
	 */
	private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase, E3 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense,
																												 NamedServerDetails server,
																												 IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
																												 Class<E1> possibleException1,
																												 Class<E2> possibleException2,
																												 Class<E3> possibleException3)
			throws ServiceCallException, E1, E2, E3 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// Each rethrown type needs its own type parameter to appear in the throws clause, so a
			// fourth type would need another overload rather than a varargs list.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			}
			if (possibleException2.isInstance(e)) {
				throw LOGGER.throwing(possibleException2.cast(e));
			}
			if (possibleException3.isInstance(e)) {
				throw LOGGER.throwing(possibleException3.cast(e));
			}
			throw LOGGER
					.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Calls the given service call function. If a {@link ServiceCallException} is thrown, sets the appropriate server
	 * status. If successful, sets the server state to {@link EMelnevoServerState#REACHABLE}, unless
	 * {@code callRequiresLicense} is false and the current state is {@link EMelnevoServerState#LICENSE_INVALID}.
	 */
	private <T, E extends ApiExceptionBase> T callAndBroadcastServerState(boolean callRequiresLicense,
																		  NamedServerDetails server,
																		  IServiceCallFunction<IIdeServiceClient, T, E> serviceCall)
			throws ServiceCallException, E {
		try {
			// A failure to create a client is also a ServiceCallException, so a server that cannot
			// be reached on first contact is recorded by the catch below.
			IIdeServiceClient client = loadServiceClientFromCache(server);
			T result = serviceCall.apply(client);
			// Read only after the call has succeeded; a server with no recorded state counts as
			// UNREACHABLE, which deduceNextServerState then turns into REACHABLE.
			EMelnevoServerState currentState = stateBroadcast.getServerState(server).orElse(EMelnevoServerState.UNREACHABLE);
			EMelnevoServerState newState = deduceNextServerState(currentState, callRequiresLicense);
			stateBroadcast.updateServerState(server, newState);

			return result;
		} catch (ServiceCallException e) {
			// ApiExceptionBase errors are not caught here, so a server that answered with an API
			// error keeps its previous state.
			stateBroadcast.updateServerState(server, MelnevoConnectorUtils.deduceServerStateFromException(e));
			throw e;
		}
	}

	private static EMelnevoServerState deduceNextServerState(EMelnevoServerState previousState,
															   boolean callRequiresLicense) {
		// For example, previous LICENSE_INVALID with callRequiresLicense false stays
		// LICENSE_INVALID, the same previous state with true becomes REACHABLE, and UNREACHABLE
		// becomes REACHABLE with either flag.
		if (!callRequiresLicense && previousState == EMelnevoServerState.LICENSE_INVALID) {
			return EMelnevoServerState.LICENSE_INVALID;
		}
		return EMelnevoServerState.REACHABLE;
	}

	/**
	 * Formats the given values as an HTTP user agent of the form "product/version (comment)".
	 *
	 * @param product the name of the product, e.g. "Java". If {@code null} or empty, "unknown" is used.
	 * @param version the version of the product. If {@code null} or empty, "unknown" is used.
	 * @param comment some additional comment. If {@code null} or empty, omitted.
	 */
	public static String buildUserAgent(@Nullable String product, @Nullable String version, @Nullable String comment) {
		// Substitution happens before formatting; for example, ("Tool", null, "x") gives
		// "Tool/unknown (x)", and three empty strings give "unknown/unknown".
		if (isNullOrEmpty(product)) {
			product = "unknown";
		}
		if (isNullOrEmpty(version)) {
			version = "unknown";
		}
		if (isNullOrEmpty(comment)) {
			return String.format("%s/%s", product, version);
		}
		return String.format("%s/%s (%s)", product, version, comment);
	}

	/**
	 * Builds a Java user agent from the Java version and the name of the Java VM.
	 */
	public static String buildJavaUserAgent() {
		// Either system property may be null. buildUserAgent then uses "unknown" for a missing
		// version and leaves out the parentheses when the VM name is missing.
		return buildUserAgent("Java", System.getProperty("java.version"), System.getProperty("java.vm.name"));
	}

}
