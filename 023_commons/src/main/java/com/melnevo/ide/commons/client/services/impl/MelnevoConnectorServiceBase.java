package com.melnevo.ide.commons.client.services.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.melnevo.ide.commons.servers.EMelnevoServerState.LICENSE_INVALID;
import static com.melnevo.ide.commons.servers.EMelnevoServerState.REACHABLE;
import static com.melnevo.ide.commons.servers.EMelnevoServerState.UNREACHABLE;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.client.exceptions.ApiExceptionBase;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.RationaleRequiredException;
import com.melnevo.ide.commons.client.exceptions.UnsupportedMelnevoServerApiVersionException;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClient;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Main class for interaction between Melnevo servers and the IDE plugin.
 */
public abstract class MelnevoConnectorServiceBase implements IMelnevoConnectorService {

	/**
	 * getClass() makes log output carry the name of the concrete subclass.
	 */
	private final Logger logger = LogManager.getLogger(getClass());

	private static final String PROJECT_ID_NULL_ERROR_MESSAGE = "Project ID cannot be empty";

	private final @Nullable MelnevoVersion pluginVersion;

	/**
	 * A map holding a cached client for each Melnevo URL & Profile combination.
	 */
	private final LoadingCache<CacheKey, IIdeServiceClient> serviceClientCache;

	/**
	 * Broadcasting connection state changes in appropriate places.
	 */
	private final IServerStateBroadcastService stateBroadcast;

	private final INotificationService notificationService;

	public MelnevoConnectorServiceBase(@Nullable MelnevoVersion pluginVersion,
										IServerStateBroadcastService stateBroadcast,
										INotificationService notificationService) {
		this.pluginVersion = pluginVersion;
		// Clients are cached per key and evicted five minutes after their last access. The removal
		// listener closes every client that leaves the cache, so a caller must not keep a client
		// beyond a single call. Each cache miss runs createServiceClient, which makes a network
		// round trip to probe the version and may raise an update notification again after each
		// expiry.
		this.serviceClientCache = CacheBuilder.newBuilder().expireAfterAccess(Duration.ofMinutes(5))
				.removalListener(notification -> ((IIdeServiceClient) notification.getValue()).close())
				.build(new CacheLoader<CacheKey, IIdeServiceClient>() {
					@Override
					public @NonNull
					IIdeServiceClient load(@NonNull CacheKey key) throws NetworkExceptionBase {
						return createServiceClient(key.connectionDetails);
					}
				});
		// The broadcast and notification services must be non-null and are checked at
		// construction. The plugin version alone may be null.
		this.stateBroadcast = Objects.requireNonNull(stateBroadcast);
		this.notificationService = Objects.requireNonNull(notificationService);
	}

	/**
	 * Holds a server URL (needed for tracking connection states) and its associated connection details (needed for
	 * creating a client).
	 */
	@VisibleForTesting
	record CacheKey(URI server, MelnevoConnectionDetails connectionDetails) {

		/**
		 * Both components must be non-null. A null URL or null details fails when the key is
		 * built, before any cache lookup.
		 */
		CacheKey {
			Objects.requireNonNull(server);
			Objects.requireNonNull(connectionDetails);
		}
	}

	/**
	 * Connects to the Melnevo instance to check the server version, throws exceptions if the server is unsupported
	 * (e.g. outdated). If the check is passed, uses {@link MelnevoConnectorServiceBase#getUserAgents()}
	 * to create and return a service client associated with the given {@link MelnevoConnectionDetails}.
	 */
	@VisibleForTesting
	IIdeServiceClient createServiceClient(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		MelnevoVersion serverVersion = probeServerVersion(connectionDetails);
		// When no plugin version is known, the update check is skipped entirely.
		if (pluginVersion != null && shouldRecommendPluginUpdate(serverVersion, pluginVersion)) {
			URI serverUrl = connectionDetails.getServerCredentials().getServerUrl();
			notificationService.reportNotification(
					ENotificationCause.INDIRECT,
					ENotificationSeverity.WARNING,
					new HigherServerVersionNotification(serverUrl, serverVersion, pluginVersion));
		}

		// The real client is created only after the probe has passed, and it receives the probed
		// version instead of the minimum.
		return new MelnevoIdeServiceClient(connectionDetails, getUserAgents(), serverVersion,false);
	}

	/**
	 * Probes the server's version via the versions endpoint. Throws an exception if the server's version is unsupported.
	 * It does also not throw an exception if the probed server's version is higher than what the client expects.
	 */
	private MelnevoVersion probeServerVersion(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase {
		// The real server version is unknown at this point, so the throwaway probe client is built
		// with the minimum supported version. The try-with-resources block closes it whether the
		// probe succeeds or throws.
		try (MelnevoIdeServiceClient probeClient = new MelnevoIdeServiceClient(connectionDetails,
				getUserAgents(), MelnevoIdeServiceClient.MINIMUM_SUPPORTED_SERVER_VERSION, false)) {
			MelnevoVersionRange supportedRange = probeClient.getServerSupportedApiVersions();
			// The highest API version the server supports counts as its version. For example, a
			// range of 7.0 to 9.2 yields 9.2, which is then checked against the minimum.
			MelnevoVersion serverVersion = supportedRange.maxInclusive;
			// A server whose maximum equals the minimum supported version is accepted; only
			// strictly lower versions are rejected.
			if (serverVersion.compareTo(MelnevoIdeServiceClient.MINIMUM_SUPPORTED_SERVER_VERSION) < 0) {
				throw new UnsupportedMelnevoServerApiVersionException(
						connectionDetails.getServerCredentials().getServerUrl(),
						supportedRange);
			}
			return serverVersion;
		}
	}

	/**
	 * A plugin update should be recommended to the user if the major or minor version of the server is newer than those
	 * of the plugin.
	 * <p>
	 * If both the major and minor plugin versions are zero (development plugin versions), no update is recommended.
	 */
	@VisibleForTesting
	static boolean shouldRecommendPluginUpdate(MelnevoVersion serverVersion,
											MelnevoVersion pluginVersion) {
		int pluginMajor = pluginVersion.major();
		int pluginMinor = pluginVersion.minor();

		// No update suggestions for dev plugins
		if (pluginMajor == 0 && pluginMinor == 0) {
			return false;
		}

		int serverMajor = serverVersion.major();
		int serverMinor = serverVersion.minor();

		// Only the major and minor parts are compared, and the patch level is ignored. For
		// example, server 9.3 against plugin 9.2 returns true, server 9.2.5 against plugin 9.2.0
		// returns false, and server 8.9 against plugin 9.0 returns false.
		return serverMajor > pluginMajor || (serverMajor == pluginMajor && serverMinor > pluginMinor);
	}

	/**
	 * Returns a {@link IIdeServiceClient} for the details provided, ensuring only one client per URL & profile
	 * combination is generated.
	 */
	private IIdeServiceClient loadServiceClientFromCache(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase {
		try {
			// The key holds both the URL and the full details. Two lookups share a client only
			// when both parts are equal by equals().
			return serviceClientCache.get(new CacheKey(connectionDetails.getServerCredentials().getServerUrl(), connectionDetails));
		} catch (ExecutionException e) {
			// Guava wraps checked exceptions thrown by the loader in ExecutionException. Only
			// network exceptions are unwrapped and rethrown as-is; any other checked cause becomes
			// an IllegalStateException. A failed load is not cached, so the next call probes
			// again.
			Throwable cause = e.getCause();
			if (cause instanceof NetworkExceptionBase) {
				logger.catching(e);
				throw (NetworkExceptionBase) cause;
			} else {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The client will check if the server is reachable. Additionally it will check if a valid license is available.
	 */
	@Override
	public EMelnevoServerState getAndBroadcastServerState(
			MelnevoConnectionDetails connectionDetails) {
		logger.traceEntry(null, connectionDetails);
		try {
			// The project list itself is discarded. A successful call only proves the server is
			// reachable with these credentials, and a network failure jumps to the catch below.
			tryCall(false, connectionDetails, IIdeServiceClient::getProjects);

			// This call and the one above pass false for the license flag, so they can succeed on
			// a server without a valid license.
			boolean licenseValid = tryCall(false, connectionDetails, IIdeServiceClient::hasValidLicense);
			if (!licenseValid) {
				return logger.traceExit(EMelnevoServerState.LICENSE_INVALID);
			}

			return logger.traceExit(EMelnevoServerState.REACHABLE);
		} catch (NetworkExceptionBase e) {
			logger.catching(e);
			// A network failure is mapped to the state carried by the exception instead of being
			// thrown to the caller.
			return logger.traceExit(e.getServerState());
		}
	}

	@Override
	public IdeFindingsWithCount getFindings(MelnevoConnectionDetails connectionDetails, String publicProjectId,
										CodePath codePath, boolean caseInsensitivePath, IdeCommit commit, int maxFindings)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// A null or empty project ID fails with IllegalArgumentException before any client is
		// created or any network call is made. The same message serves both the null and the empty
		// case.
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, codePath, caseInsensitivePath, commit);
		IdeFindingsWithCount result = tryCall(false, connectionDetails,
				client -> client.getFindings(publicProjectId, codePath, caseInsensitivePath, commit, maxFindings),
				ProjectNotFoundException.class, BranchNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public ImmutableList<IdeImpactedTestCase> getImpactedTests(MelnevoConnectionDetails connectionDetails,
															String publicProjectId,
															IdeCommit baseline,
															IdeCommit end,
															Set<String> partitions)
			throws NetworkExceptionBase, ProjectNotFoundException {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		// Partitions must be non-null and non-empty. A null set fails on isEmpty, and an empty one
		// is rejected with the hint to fetch the partitions first.
		checkArgument(!partitions.isEmpty(),
				"partitions must not be empty; first retrieve the available partitions via getTestwiseCoveragePartitions");
		logger.traceEntry(null, connectionDetails, publicProjectId, baseline, end, partitions);

		// Impacted tests, related tests and the pre-commit calls pass true. On success they clear
		// a LICENSE_INVALID state.
		ImmutableList<IdeImpactedTestCase> result = tryCall(true, connectionDetails,
				client -> client.getImpactedTests(publicProjectId, baseline, end, partitions),
				ProjectNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public ImmutableList<IdeImpactedTestCase> getRelatedTests(MelnevoConnectionDetails connectionDetails,
															String publicProjectId,
															IdeCommit baseline,
															IdeCommit end,
															int limit)
			throws NetworkExceptionBase, ProjectNotFoundException {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, baseline, end, limit);

		ImmutableList<IdeImpactedTestCase> result = tryCall(true, connectionDetails,
				client -> client.getRelatedTests(publicProjectId, baseline, end, limit),
				ProjectNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public ImmutableSet<String> getTestwiseCoveragePartitions(MelnevoConnectionDetails connectionDetails,
															String publicProjectId, IdeCommit commit)
			throws NetworkExceptionBase, ProjectNotFoundException {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, commit);
		ImmutableSet<String> result = tryCall(false, connectionDetails,
				client -> client.getTestwiseCoveragePartitions(publicProjectId, commit), ProjectNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public IdeCheckDescription getCheckDescription(MelnevoConnectionDetails connectionDetails, String publicProjectId,
												IdeFinding finding)
			throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, finding);
		IdeCheckDescription result = tryCall(false, connectionDetails,
				client -> client.getCheckDescription(publicProjectId, finding), ProjectNotFoundException.class,
				CheckDescriptionNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public List<String> getProjectMappings(MelnevoConnectionDetails connectionDetails, String publicProjectId,
										String branchName, List<String> relativePaths)
			throws NetworkExceptionBase, ProjectNotFoundException {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, branchName, relativePaths);
		List<String> result = tryCall(false, connectionDetails,
				client -> client.calculateProjectMappings(publicProjectId, relativePaths, branchName),
				ProjectNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public boolean flagFindingAsFalsePositive(MelnevoConnectionDetails connectionDetails, String publicProjectId,
											String findingId, long timestamp, String branchName, String rationale)
			throws NetworkExceptionBase, RationaleRequiredException {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, findingId, timestamp, branchName, rationale);
		// The acting user sent to the server is always the username from the stored credentials,
		// not a value supplied by the caller.
		boolean wasSuccessful = tryCall(false, connectionDetails,
				client -> client.flagFindingAsFalsePositive(publicProjectId,
						connectionDetails.getServerCredentials().getUsername(),
						findingId, timestamp, branchName, rationale),
				RationaleRequiredException.class);
		return logger.traceExit(wasSuccessful);
	}

	@Override
	public boolean flagFindingAsTolerated(MelnevoConnectionDetails connectionDetails, String publicProjectId,
										String findingId, long timestamp, String branchName, String rationale)
			throws NetworkExceptionBase, RationaleRequiredException {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, findingId, timestamp, branchName, rationale);
		boolean wasSuccessful = tryCall(false, connectionDetails,
				client -> client.flagFindingAsTolerated(publicProjectId,
						connectionDetails.getServerCredentials().getUsername(),
						findingId, timestamp, branchName, rationale),
				RationaleRequiredException.class);
		return logger.traceExit(wasSuccessful);
	}

	@Override
	public Set<String> getProjects(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		logger.traceEntry(null, connectionDetails);
		Set<String> result = tryCall(false, connectionDetails, IIdeServiceClient::getProjects);
		return logger.traceExit(result);
	}

	@Override
	public Set<String> getBranches(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId);
		Set<String> result = tryCall(false, connectionDetails, client -> client.getActiveBranches(publicProjectId));
		return logger.traceExit(result);
	}

	@Override
	public String getDefaultBranch(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId);
		String result = tryCall(false, connectionDetails, client -> client.getDefaultBranch(publicProjectId));
		return logger.traceExit(result);
	}

	@Override
	public IdePreCommitResult requestPreCommit3Result(MelnevoConnectionDetails connectionDetails,
													String publicProjectId, String branch,
													Map<CodePath, @Nullable String> uploadData)
			throws NetworkExceptionBase, ProjectNotFoundException {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, branch);
		IdePreCommitResult result = tryCall(true, connectionDetails,
				client -> client.requestPreCommit3Result(publicProjectId, branch, uploadData),
				ProjectNotFoundException.class);
		return logger.traceExit(result);
	}

	@Override
	public IdePreCommitResult pollPreCommit3Result(MelnevoConnectionDetails connectionDetails,
												String publicProjectId, String token,
												Collection<CodePath> allPaths)
			throws NetworkExceptionBase {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId, token);
		// No API exception types are listed for polling, so a ProjectNotFoundException from the
		// client would surface as an AssertionError.
		IdePreCommitResult result = tryCall(true, connectionDetails,
				client -> client.pollPreCommit3Result(publicProjectId, token, allPaths));
		return logger.traceExit(result);
	}

	@Override
	public boolean clearPreCommitBranch(MelnevoConnectionDetails connectionDetails, String publicProjectId,
										String commit, String branch)
			throws NetworkExceptionBase, ProjectNotFoundException {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, commit, branch);
		boolean successful = tryCall(true, connectionDetails,
				client -> client.clearPreCommitBranch(publicProjectId, commit, branch),
				ProjectNotFoundException.class);
		return logger.traceExit(successful);
	}

	@Override
	public IdePreCommitServerLimits getPreCommitServerLimits(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase {
		logger.traceEntry(null, connectionDetails);
		IdePreCommitServerLimits preCommitServerLimits = tryCall(false, connectionDetails,
				IIdeServiceClient::getPreCommitServerLimits);
		return logger.traceExit(preCommitServerLimits);
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(MelnevoConnectionDetails connectionDetails, String publicProjectId)
			throws NetworkExceptionBase {
		checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
		logger.traceEntry(null, connectionDetails, publicProjectId);
		String result = tryCall(false, connectionDetails,
				client -> client.resolveMelnevoIdToSapSystemID(publicProjectId));
		return logger.traceExit(result);
	}

	@Override
	public String synchronizeAbapProjects(MelnevoConnectionDetails connectionDetails, String sapSystemId)
			throws NetworkExceptionBase {
		logger.traceEntry(null, connectionDetails, sapSystemId);
		String result = tryCall(false, connectionDetails,
				client -> client.synchronizeAbapProjects(sapSystemId));
		return logger.traceExit(result);
	}

	@Override
	public boolean isSynchronizingAbapProjects(MelnevoConnectionDetails connectionDetails, String sapSystemId,
											String syncId)
			throws NetworkExceptionBase {
		logger.traceEntry(null, connectionDetails, sapSystemId, syncId);
		boolean result = tryCall(false, connectionDetails,
				client -> client.isSynchronizingAbapProjects(sapSystemId, syncId));
		return logger.traceExit(result);
	}

	@Override
	public EResourceType getResourceType(MelnevoConnectionDetails connectionDetails, String publicProjectId,
										@Nullable String branch, CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		logger.traceEntry(null, connectionDetails, publicProjectId, branch, codePath);
		EResourceType resourceType = tryCall(false, connectionDetails,
				client -> client.getResourceType(publicProjectId, branch, codePath), ProjectNotFoundException.class,
				BranchNotFoundException.class);
		return logger.traceExit(resourceType);
	}

	/**
	 * Calls the given {@link IServiceCallFunction} and wraps any API specific {@link ApiExceptionBase} thrown by
	 * this function into an {@link AssertionError}.
	 * The service call will only be attempted if the client was able to connect to the Melnevo server.
	 */
	private <T> T tryCall(boolean callRequiresLicense, MelnevoConnectionDetails connectionDetails, IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall)
			throws NetworkExceptionBase {
		try {
			// No API exception is expected from this call, so every API exception becomes an
			// AssertionError.
			return callAndBroadcastServerState(callRequiresLicense, connectionDetails, serviceCall);
		} catch (NetworkExceptionBase e) {
			throw logger.throwing(e);
		} catch (ApiExceptionBase e) {
			throw logger.throwing(
					new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Calls the given {@link IServiceCallFunction} and wraps any API specific {@link ApiExceptionBase} thrown by
	 * this function into an {@link AssertionError}.
	 * If the thrown exception is an instance of the given {@link ApiExceptionBase} class it will not be wrapped into
	 * {@link AssertionError} but rethrown so that they can be handled by the UI.
	 * <p>
	 * The service call will only be attempted if the client was able to connect to the Melnevo server.
	 */
	private <T, E1 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense, MelnevoConnectionDetails connectionDetails, IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
													Class<E1> possibleException1) throws NetworkExceptionBase, E1 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, connectionDetails, serviceCall);
		} catch (NetworkExceptionBase e) {
			throw logger.throwing(e);
		} catch (ApiExceptionBase e) {
			// The check uses isInstance, so subclasses of the listed type are rethrown as well.
			// Any other API exception is treated as a programming error and becomes an
			// AssertionError.
			if (possibleException1.isInstance(e)) {
				throw logger.throwing(possibleException1.cast(e));
			}
			throw logger.throwing(
					new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Calls the given {@link IServiceCallFunction} and wraps any API specific {@link ApiExceptionBase} thrown by
	 * this function into an {@link AssertionError}.
	 * If the thrown exception is an instance of one of the two given {@link ApiExceptionBase} classes it will not be wrapped into
	 * {@link AssertionError} but rethrown so that they can be handled by the UI.
	 * <p>
	 * The service call will only be attempted if the client was able to connect to the Melnevo server.
	 */
	private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense,
																					MelnevoConnectionDetails connectionDetails,
																					IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
																					Class<E1> possibleException1,
																					Class<E2> possibleException2)
			throws NetworkExceptionBase, E1, E2 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, connectionDetails, serviceCall);
		} catch (NetworkExceptionBase e) {
			throw logger.throwing(e);
		} catch (ApiExceptionBase e) {
			// The first listed type is checked first. When both types match an exception, it is
			// rethrown as the first type.
			if (possibleException1.isInstance(e)) {
				throw logger.throwing(possibleException1.cast(e));
			}

			if (possibleException2.isInstance(e)) {
				throw logger.throwing(possibleException2.cast(e));
			}

			throw logger.throwing(
					new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Calls the given service function and broadcasts changes to the server's state depending on whether the service
	 * call succeeded or not.
	 */
	private <T, E extends ApiExceptionBase> T callAndBroadcastServerState(boolean callRequiresLicense, MelnevoConnectionDetails connectionDetails,
																		IServiceCallFunction<IIdeServiceClient, T, E> serviceCall) throws NetworkExceptionBase, E {
		// The server state is keyed by the URL alone, while clients are keyed by URL plus details.
		// Different profiles on one server therefore share a single broadcast state.
		URI server = connectionDetails.getServerCredentials().getServerUrl();
		try {
			// Loading the client happens inside the try, so a failed version probe on a cache miss
			// also updates the broadcast state before the exception propagates.
			IIdeServiceClient client = loadServiceClientFromCache(connectionDetails);
			T result = serviceCall.apply(client);

			// A server with no recorded state counts as UNREACHABLE, and after a successful call
			// deduceNextServerState turns that into REACHABLE.
			EMelnevoServerState currentState = stateBroadcast.getServerState(server).orElse(UNREACHABLE);
			EMelnevoServerState newState = deduceNextServerState(currentState, callRequiresLicense);
			stateBroadcast.updateServerState(server, newState);
			return result;
		} catch (NetworkExceptionBase e) {
			// Only network failures change the state here. An API exception of type E passes
			// through without touching the broadcast state, because the server did answer.
			stateBroadcast.updateServerState(server, e.getServerState());
			throw e;
		}
	}

	private static EMelnevoServerState deduceNextServerState(EMelnevoServerState previousState, boolean callRequiresLicense) {
		// A call that needs a license clears LICENSE_INVALID when it succeeds. A call that does
		// not need one leaves LICENSE_INVALID unchanged and promotes any other state to REACHABLE.
		if (!callRequiresLicense && previousState == LICENSE_INVALID) {
			// Any currently LICENSE_INVALID state is not affected by incidental
			// requests that should always succeed even without a valid license.
			return LICENSE_INVALID;
		}
		// In any other case, a successful API call means the server is now entirely consistent in its state.
		return REACHABLE;
	}

	/**
	 * Returns a list of all user agent strings to use for API requests sent to the Melnevo servers.
	 * <p>
	 * This contains information about the IDE plugin, the IDE, the Java version and the operating system.
	 */
	@VisibleForTesting
	public final ImmutableList<String> getUserAgents() {
		// The expected size is only a capacity hint. The plugin and IDE lists may hold any number
		// of entries, and they come first in the result.
		return ImmutableList.<String>builderWithExpectedSize(4).addAll(getPluginUserAgents()).addAll(getIdeUserAgents())
				.add(getJavaUserAgent()).add(getOsUserAgent()).build();
	}

	/**
	 * Constructs a main user agent string of the form {@code <application>/<version> [(<comment>)]}.
	 * @param application The application that should be specified in the user agent.
	 * @param version The version of the application that should be specified in the user agent.
	 * @param comment An optional comment to be included in the user agent.
	 * @return The constructed user agent.
	 */
	public static String createUserAgent(@Nullable String application, @Nullable String version,
										@Nullable String comment) {
		// Null or empty parts are replaced by "unknown", and the parenthesised comment is dropped
		// when it is null or empty. For example, ("Java", "17.0.2", null) gives "Java/17.0.2", and
		// (null, "", "x") gives "unknown/unknown (x)".
		if (Strings.isNullOrEmpty(application)) {
			application = "unknown";
		}
		if (Strings.isNullOrEmpty(version)) {
			version = "unknown";
		}
		if (Strings.isNullOrEmpty(comment)) {
			return String.format("%s/%s", application, version);
		} else {
			return String.format("%s/%s (%s)", application, version, comment);
		}
	}

	public static <T> String createUserAgent(@Nullable T object, Function<T, String> application,
											Function<T, String> version, Function<T, String> comment) {
		// A null object gives the bare string "unknown", without a slash, and none of the three
		// functions is called.
		if (object == null) {
			return "unknown";
		}
		return createUserAgent(application.apply(object), version.apply(object), comment.apply(object));
	}

	/**
	 * @see MelnevoConnectorServiceBase#getUserAgents()
	 */
	protected abstract ImmutableList<String> getPluginUserAgents();

	/**
	 * @see MelnevoConnectorServiceBase#getUserAgents()
	 */
	protected abstract ImmutableList<String> getIdeUserAgents();

	protected String getJavaUserAgent() {
		return getJavaUserAgent(System.getProperties());
	}

	@VisibleForTesting
	final String getJavaUserAgent(Properties properties) {
		// The result has the form Java/<java.version> (<java.vm.name>). A missing property falls
		// back to "unknown" or drops the comment.
		return createUserAgent("Java", properties.getProperty("java.version"), properties.getProperty("java.vm.name"));
	}

	protected String getOsUserAgent() {
		return getOsUserAgent(System.getProperties());
	}

	@VisibleForTesting
	final String getOsUserAgent(Properties properties) {
		// os.name must be set, because a null value throws NullPointerException at indexOf below.
		String osName = properties.getProperty("os.name");
		String osVersion = properties.getProperty("os.version");
		String osArch = properties.getProperty("os.arch");

		// Extract the base OS (e.g., "Windows" from "Windows 11")
		String application = osName;
		// Only the text before the first space becomes the application. For example, "Windows 11"
		// with version 10.0 on amd64 gives "Windows/10.0 (Windows 11 on amd64)", while a name
		// without a space such as "Linux" is used whole.
		int indexOfSpace = osName.indexOf(' ');
		if (indexOfSpace >= 0) {
			application = osName.substring(0, indexOfSpace);
		}

		String comment = osName + " on " + osArch;

		return createUserAgent(application, osVersion, comment);
	}
}
