/*
 * Forwards each IDE request to a per-connection service client and keeps a shared per-server state
 * up to date along the way. Each public method checks its arguments, traces entry, and hands a
 * lambda to a tryCall overload. tryCall passes on only the API exceptions the method declares and
 * wraps any other API exception in an AssertionError. Below it, callAndBroadcastServerState
 * records REACHABLE, a kept LICENSE_INVALID, or the state carried by a network failure for the
 * server URL. Beneath that, callWithAuthorization repeats the call while the authorization
 * provider offers further attempts after credential-helper failures or HTTP 401 responses.
 */
package com.melnevo.ide.commons.client.services.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.ide.commons.client.exceptions.ApiExceptionBase;
import com.melnevo.ide.commons.client.exceptions.AuthenticationFailedException;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CredentialHelperFailureException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.RationaleRequiredException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.IUserAgentStrategy;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.notification.impl.ECredentialHelperFailure;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;
import com.melnevo.ide.config.path.CodePath;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Service to provide access to the different {@link
 * IIdeServiceClient} methods. Service clients are cached per connection and
 * every call updates the broadcast server state.
 */
public class MelnevoConnectorService implements IMelnevoConnectorService {

	/**
	 * Uses getClass(), so a subclass logs under its own name rather than under this class.
	 */
	private final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Used by every project-id precondition below; the same text also covers a null id, since
	 * Strings.isNullOrEmpty treats null and "" alike.
	 */
	private static final String PROJECT_ID_NULL_ERROR_MESSAGE = "Project ID cannot be empty";

	/**
	 * Holds the last known state per server URL; callAndBroadcastServerState reads and writes it
	 * after every call.
	 */
	private final IServerStateBroadcastService stateBroadcast;
	/**
	 * Yields the credential attempts that callWithAuthorization walks through; the same instance
	 * also goes to the client cache at construction.
	 */
	private final AuthorizationProvider authorizationProvider;
	/**
	 * Hands out the service client for a connection on every attempt, so a retried attempt asks
	 * the cache again instead of reusing a client.
	 */
	private final ServiceClientCache serviceClientCache;

	/**
	 * Creates its own AuthorizationProvider; the package-private constructor lets tests supply one
	 * instead.
	 */
	public MelnevoConnectorService(IServerStateBroadcastService stateBroadcast, IUserAgentStrategy userAgentStrategy) {
		this(stateBroadcast, userAgentStrategy, new AuthorizationProvider());
	}

	@VisibleForTesting
	MelnevoConnectorService(IServerStateBroadcastService stateBroadcast, IUserAgentStrategy userAgentStrategy,
							  AuthorizationProvider authorizationProvider) {
		this.stateBroadcast = Objects.requireNonNull(stateBroadcast);
		this.authorizationProvider = Objects.requireNonNull(authorizationProvider);
		// The cache receives the same provider instance this service uses for its retry loop.
		this.serviceClientCache = new ServiceClientCache(userAgentStrategy, authorizationProvider);
	}

	@Override
	public EMelnevoServerState getAndBroadcastServerState(MelnevoConnectionDetails connectionDetails) {
		logger.traceEntry(null, connectionDetails);
		try {
			// The project list is fetched only as a reachability probe and its result is
			// discarded; a network failure here ends the method with that failure's state.
			tryCall(false, connectionDetails, IIdeServiceClient::getProjects);
			// Both probes pass false for callRequiresLicense, so their broadcasts leave an earlier
			// LICENSE_INVALID in place instead of resetting it to REACHABLE. On success, the
			// returned state follows this answer.
			boolean licenseValid = tryCall(false, connectionDetails, IIdeServiceClient::hasValidLicense);
			if (!licenseValid) {
				return logger.traceExit(EMelnevoServerState.LICENSE_INVALID);
			}
			return logger.traceExit(EMelnevoServerState.REACHABLE);
		} catch (NetworkExceptionBase e) {
			logger.catching(e);
			return logger.traceExit(e.getServerState());
		}
	}

	@Override
	public IdeFindingsWithCount getFindings(MelnevoConnectionDetails connectionDetails, String publicProjectId,
											CodePath codePath, boolean caseInsensitivePath, IdeCommit commit,
											int maxFindings)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// An id that is null or empty fails with IllegalArgumentException before any request is
		// made, so no server state is broadcast.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, codePath, caseInsensitivePath,
				commit);
		// Only project-not-found and branch-not-found API errors reach the caller; any other API
		// error surfaces as an AssertionError.
		var result = tryCall(false, connectionDetails,
				client -> client.getFindings(publicProjectId, codePath, caseInsensitivePath, commit, maxFindings),
				ProjectNotFoundException.class, BranchNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public ImmutableList<IdeImpactedTestCase> getImpactedTests(MelnevoConnectionDetails connectionDetails,
															   String publicProjectId, IdeCommit baseline,
															   IdeCommit end, Set<String> partitions)
			throws NetworkExceptionBase, ProjectNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		// A null set fails here with NullPointerException from isEmpty; an empty one fails with
		// IllegalArgumentException and this message.
		Preconditions.checkArgument(!partitions.isEmpty(),
				"partitions must not be empty; first retrieve the available partitions via getTestwiseCoveragePartitions");
		logger.traceEntry(null, connectionDetails, publicProjectId, baseline, end, partitions);
		// Passes true for callRequiresLicense, so a success marks the server REACHABLE even if it
		// was recorded as LICENSE_INVALID.
		var result = tryCall(true, connectionDetails,
				client -> client.getImpactedTests(publicProjectId, baseline, end, partitions),
				ProjectNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public ImmutableList<IdeImpactedTestCase> getRelatedTests(MelnevoConnectionDetails connectionDetails,
															  String publicProjectId, IdeCommit baseline,
															  IdeCommit end, int limit)
			throws NetworkExceptionBase, ProjectNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, baseline, end, limit);
		// A licensed call like getImpactedTests, so a success clears LICENSE_INVALID.
		var result = tryCall(true, connectionDetails,
				client -> client.getRelatedTests(publicProjectId, baseline, end, limit),
				ProjectNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public ImmutableSet<String> getTestwiseCoveragePartitions(MelnevoConnectionDetails connectionDetails,
															  String publicProjectId, IdeCommit commit)
			throws NetworkExceptionBase, ProjectNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, commit);
		// Not a licensed call, so a success keeps LICENSE_INVALID. Its result is the source of the
		// non-empty partition set that getImpactedTests demands.
		var result = tryCall(false, connectionDetails,
				client -> client.getTestwiseCoveragePartitions(publicProjectId, commit),
				ProjectNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public IdeCheckDescription getCheckDescription(MelnevoConnectionDetails connectionDetails,
												   String publicProjectId, IdeFinding finding)
			throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, finding);
		var result = tryCall(false, connectionDetails,
				client -> client.getCheckDescription(publicProjectId, finding),
				ProjectNotFoundException.class, CheckDescriptionNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public List<String> getProjectMappings(MelnevoConnectionDetails connectionDetails, String publicProjectId,
										   String branchName, List<String> relativePaths)
			throws NetworkExceptionBase, ProjectNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, branchName, relativePaths);
		// The client takes the paths before the branch name, the reverse of this method's
		// parameter order.
		var result = tryCall(false, connectionDetails,
				client -> client.calculateProjectMappings(publicProjectId, relativePaths, branchName),
				ProjectNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public boolean flagFindingAsFalsePositive(MelnevoConnectionDetails connectionDetails, String publicProjectId,
											  String findingId, long timestamp, String branchName, String rationale)
			throws NetworkExceptionBase, RationaleRequiredException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, findingId, timestamp,
				branchName, rationale);
		// The username is read from the connection's credentials inside the lambda, so it is
		// fetched again on every authorization attempt. Only a missing-rationale API error is
		// passed on; any other API error becomes an AssertionError.
		var wasSuccessful = tryCall(false, connectionDetails,
				client -> client.flagFindingAsFalsePositive(publicProjectId,
						connectionDetails.getServerCredentials().getUsername(), findingId, timestamp, branchName,
						rationale),
				RationaleRequiredException.class);
		return logger.traceExit(wasSuccessful);
	}

	@Override
	public boolean flagFindingAsTolerated(MelnevoConnectionDetails connectionDetails, String publicProjectId,
										  String findingId, long timestamp, String branchName, String rationale)
			throws NetworkExceptionBase, RationaleRequiredException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, findingId, timestamp,
				branchName, rationale);
		// Same flow as flagFindingAsFalsePositive; the returned boolean is the client's success
		// flag, passed through unchanged.
		var wasSuccessful = tryCall(false, connectionDetails,
				client -> client.flagFindingAsTolerated(publicProjectId,
						connectionDetails.getServerCredentials().getUsername(), findingId, timestamp, branchName,
						rationale),
				RationaleRequiredException.class);
		return logger.traceExit(wasSuccessful);
	}

	@Override
	public Set<String> getProjects(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		logger.traceEntry(null, connectionDetails);
		// Same client call as the reachability probe in getAndBroadcastServerState, but here the
		// project set is returned.
		var result = tryCall(false, connectionDetails, IIdeServiceClient::getProjects);
		return logger.traceExit(result);
	}

	@Override
	public Set<String> getBranches(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId);
		// With no exception classes given, every API error other than a network failure becomes an
		// AssertionError, including one for an unknown project.
		var result = tryCall(false, connectionDetails, client -> client.getActiveBranches(publicProjectId));
		return logger.traceExit(result);
	}

	@Override
	public String getDefaultBranch(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId);
		var result = tryCall(false, connectionDetails, client -> client.getDefaultBranch(publicProjectId));
		return logger.traceExit(result);
	}

	@Override
	public String getSourceCode(MelnevoConnectionDetails connectionDetails, String publicProjectId,
								String uniformPath, CommitDescriptor commit)
			throws NetworkExceptionBase, ProjectNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, uniformPath, commit);
		var result = tryCall(false, connectionDetails,
				client -> client.getSourceCode(publicProjectId, uniformPath, commit), ProjectNotFoundException.class);
		// Only the length of the source is logged, never its content.
		logger.traceExit("{} chars", result.length());
		return result;
	}

	@Override
	public IdePreCommitResult requestPreCommit3Result(MelnevoConnectionDetails connectionDetails,
													  String publicProjectId, String branch,
													  Map<CodePath, @Nullable String> uploadData, boolean reset)
			throws NetworkExceptionBase, ProjectNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		// The upload map is kept out of the trace entry, unlike the other arguments.
		logger.traceEntry(null, connectionDetails, publicProjectId, branch, reset);
		// Pre-commit requests are licensed calls and so clear LICENSE_INVALID on success.
		var result = tryCall(true, connectionDetails,
				client -> client.requestPreCommit3Result(publicProjectId, branch, uploadData, reset),
				ProjectNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public IdePreCommitResult pollPreCommit3Result(MelnevoConnectionDetails connectionDetails,
												   String publicProjectId, String token,
												   Collection<CodePath> allPaths) throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, token);
		// No API exception class is declared, so any non-network API error becomes an
		// AssertionError.
		var result = tryCall(true, connectionDetails,
				client -> client.pollPreCommit3Result(publicProjectId, token, allPaths));
		return logger.traceExit(result);
	}

	@Override
	public boolean clearPreCommitBranch(MelnevoConnectionDetails connectionDetails, String publicProjectId,
										String branch) throws NetworkExceptionBase, ProjectNotFoundException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, branch);
		// A licensed call; the returned boolean is the client's success flag.
		var successful = tryCall(true, connectionDetails,
				client -> client.clearPreCommitBranch(publicProjectId, branch),
				ProjectNotFoundException.class);
		return logger.traceExit(successful);
	}

	@Override
	public IdePreCommitServerLimits getPreCommitServerLimits(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase {
		logger.traceEntry(null, connectionDetails);
		// Not project-scoped, so no project-id precondition applies; a success leaves
		// LICENSE_INVALID in place.
		var preCommitServerLimits = tryCall(false, connectionDetails, IIdeServiceClient::getPreCommitServerLimits);
		return logger.traceExit(preCommitServerLimits);
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(MelnevoConnectionDetails connectionDetails,
												  String publicProjectId) throws NetworkExceptionBase {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId);
		// Not a licensed call; the client's string is traced and returned as is.
		var result =
				tryCall(false, connectionDetails, client -> client.resolveMelnevoIdToSapSystemID(publicProjectId));
		return logger.traceExit(result);
	}

	@Override
	public String synchronizeAbapProjects(MelnevoConnectionDetails connectionDetails, String sapSystemId)
			throws NetworkExceptionBase {
		logger.traceEntry(null, connectionDetails, sapSystemId);
		var result = tryCall(false, connectionDetails, client -> client.synchronizeAbapProjects(sapSystemId));
		return logger.traceExit(result);
	}

	@Override
	public boolean isSynchronizingAbapProjects(MelnevoConnectionDetails connectionDetails, String sapSystemId,
											   String syncId) throws NetworkExceptionBase {
		logger.traceEntry(null, connectionDetails, sapSystemId, syncId);
		// The boolean is the client's answer to a single request; no waiting or repeated querying
		// happens here.
		var result =
				tryCall(false, connectionDetails, client -> client.isSynchronizingAbapProjects(sapSystemId, syncId));
		return logger.traceExit(result);
	}

	@Override
	public EResourceType getResourceType(MelnevoConnectionDetails connectionDetails, String publicProjectId,
										 @Nullable String branch, CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// The branch may be null and is handed to the client as is.
		logger.traceEntry(null, connectionDetails, publicProjectId, branch, codePath);
		// Project- and branch-not-found errors reach the caller; other API errors become an
		// AssertionError.
		var resourceType = tryCall(false, connectionDetails,
				client -> client.getResourceType(publicProjectId, branch, codePath),
				ProjectNotFoundException.class, BranchNotFoundException.class);
		return logger.traceExit(resourceType);
	}

	/**
	 * Overload for calls that declare no API exception. Network failures are logged and rethrown,
	 * and any other ApiExceptionBase is wrapped in an AssertionError, so callers see
	 * NetworkExceptionBase as the only checked exception.
	 */
	private <T> T tryCall(boolean callRequiresLicense, MelnevoConnectionDetails connectionDetails,
						  IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall)
			throws NetworkExceptionBase {
		try {
			return callAndBroadcastServerState(callRequiresLicense, connectionDetails, serviceCall);
		} catch (NetworkExceptionBase e) {
			throw logger.throwing(e);
		} catch (ApiExceptionBase e) {
			throw logger.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Reuses the two-class overload by passing the same class twice, so the second isInstance test
	 * there can never match anything the first missed.
	 */
	@SuppressWarnings("unchecked")
	private <T, E1 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense,
													   MelnevoConnectionDetails connectionDetails,
													   IServiceCallFunction<IIdeServiceClient, T,
															   ApiExceptionBase> serviceCall,
													   Class<E1> possibleException1) throws NetworkExceptionBase, E1 {
		return tryCall(callRequiresLicense, connectionDetails, serviceCall, possibleException1, possibleException1);
	}

	/**
	 * Rethrows an API exception only if it is an instance of one of the given classes, tested in
	 * order. For example, with ProjectNotFoundException and BranchNotFoundException, a
	 * BranchNotFoundException fails the first test and is rethrown by the second. A
	 * RationaleRequiredException fails both tests and becomes an AssertionError.
	 */
	@SuppressWarnings("unchecked")
	private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense,
																					MelnevoConnectionDetails connectionDetails,
																					IServiceCallFunction<IIdeServiceClient
																							, T, ApiExceptionBase> serviceCall,
																					Class<E1> possibleException1,
																					Class<E2> possibleException2) throws NetworkExceptionBase, E1, E2 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, connectionDetails, serviceCall);
		} catch (NetworkExceptionBase e) {
			throw logger.throwing(e);
		} catch (ApiExceptionBase e) {
			if (possibleException1.isInstance(e)) {
				throw logger.throwing(possibleException1.cast(e));
			} else if (possibleException2.isInstance(e)) {
				throw logger.throwing(possibleException2.cast(e));
			}
			throw logger.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Runs the call with authorization retries, then writes the server's next state under its URL.
	 * A server with no recorded state counts as UNREACHABLE, which deduceNextServerState turns
	 * into REACHABLE after a success. API errors of type E pass through without touching the
	 * state, because the catch covers only network failures.
	 */
	private <T, E extends ApiExceptionBase> T callAndBroadcastServerState(boolean callRequiresLicense,
																		  MelnevoConnectionDetails connectionDetails,
																		  IServiceCallFunction<IIdeServiceClient,
																				  T, E> serviceCall)
			throws NetworkExceptionBase, E {
		var server = connectionDetails.getServerCredentials().getServerUrl();
		try {
			T result = callWithAuthorization(connectionDetails, serviceCall);
			EMelnevoServerState currentState = stateBroadcast.getServerState(server)
					.orElse(EMelnevoServerState.UNREACHABLE);
			var newState = deduceNextServerState(currentState, callRequiresLicense);
			stateBroadcast.updateServerState(server, newState);
			return result;
		} catch (NetworkExceptionBase e) {
			// The failure carries its own server state, which replaces the recorded one before the
			// same exception is rethrown.
			stateBroadcast.updateServerState(server, e.getServerState());
			throw e;
		}
	}

	/**
	 * Loops over authorization attempts: prepare() readies the next one and returns false once
	 * none is left, which ends the loop. A recoverable failure is logged, stored and reported to
	 * attempts.reject before the next try; all other exceptions leave at once. Both caught
	 * exception types must be NetworkExceptionBase subtypes for the list to accept them. When the
	 * loop ends, the stored failures are combined into one exception.
	 */
	private <T, E extends ApiExceptionBase> T callWithAuthorization(MelnevoConnectionDetails connectionDetails,
																	IServiceCallFunction<IIdeServiceClient, T, E> serviceCall) throws NetworkExceptionBase, E {
		var attempts = authorizationProvider.start(connectionDetails.getServerCredentials());
		var failures = new ArrayList<NetworkExceptionBase>();
		while (true) {
			try {
				if (!attempts.prepare()) {
					break;
				}
				// The client is fetched from the cache on each attempt, after prepare(), so each
				// retry uses whatever the cache returns for the connection at that point.
				return serviceCall.apply(serviceClientCache.get(connectionDetails));
			} catch (CredentialHelperFailureException e) {
				// an interrupted command is not retried
				if (e.getFailure() == ECredentialHelperFailure.COMMAND_INTERRUPTED) {
					throw e;
				}
				logger.catching(e);
				failures.add(e);
				attempts.reject(e);
			} catch (AuthenticationFailedException e) {
				// Only HTTP 401 moves on to the next attempt; any other status, such as 403, is
				// rethrown at once without trying further credentials.
				if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					logger.catching(e);
					failures.add(e);
					attempts.reject(e);
				} else {
					throw e;
				}
			}
		}
		// Reached only after prepare() has returned false.
		throw chooseFailureToThrow(failures);
	}

	/**
	 * Example: for the list [401 failure, helper failure, second 401 failure], the helper failure
	 * is returned with both 401 failures suppressed on it. Because orElse takes its argument
	 * eagerly, failures.get(0) runs even when a helper failure exists, so an empty list throws
	 * IndexOutOfBoundsException.
	 */
	private static NetworkExceptionBase chooseFailureToThrow(List<NetworkExceptionBase> failures) {
		// a credential helper failure is preferred over the other failures, which are added as suppressed
		var chosen =
				failures.stream().filter(CredentialHelperFailureException.class::isInstance).findFirst()
						.orElse(failures.get(0));
		// Compares by identity, so the chosen exception is never added to itself, which
		// Throwable.addSuppressed would reject with IllegalArgumentException.
		failures.stream().filter(failure -> failure != chosen).forEach(chosen::addSuppressed);
		return chosen;
	}

	/**
	 * Gives the state after a successful call. LICENSE_INVALID survives only for calls that need
	 * no license; every other case, including UNREACHABLE, becomes REACHABLE. For example,
	 * LICENSE_INVALID with false stays LICENSE_INVALID, and with true it becomes REACHABLE.
	 */
	private static EMelnevoServerState deduceNextServerState(EMelnevoServerState previousState,
															   boolean callRequiresLicense) {
		if (!callRequiresLicense && previousState == EMelnevoServerState.LICENSE_INVALID) {
			// for API calls that do not require a license we do not override the LICENSE_INVALID state.
			return EMelnevoServerState.LICENSE_INVALID;
		}
		return EMelnevoServerState.REACHABLE;
	}

}
