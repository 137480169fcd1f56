/*
 * Routes IDE requests to a Melnevo server through a client built once per server and credentials
 * pair, cached, and reused by every later call. A client is built by trying three client creators
 * in a fixed order and keeping the first that succeeds. That step also raises a plugin-update
 * warning when the server's major.minor version is ahead of the plugin's. Each public method
 * checks its ID argument, then hands a lambda to a tryCall overload. tryCall rethrows only the API
 * exceptions that method declares and turns any other API exception into an AssertionError. Every
 * call outcome is written to the shared IServerStateBroadcastService as the server's new state,
 * and static helpers build the User-Agent strings.
 */
package com.melnevo.ide.commons.client.services.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.ide.commons.client.IServiceClientCreator;
import com.melnevo.ide.commons.client.exceptions.ApiExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.MelnevoUnreachableException;
import com.melnevo.ide.commons.client.impl.v67.Melnevo67IdeServiceClient;
import com.melnevo.ide.commons.client.impl.v71.Melnevo71IdeServiceClient;
import com.melnevo.ide.commons.client.impl.v87.Melnevo87IdeServiceClient;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.util.MelnevoVersion;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service for Melnevo Connections.
 * Additionally handles notifications for outdated server versions along with the {@link IServerStateBroadcastService}
 */
public class MelnevoConnectorService implements IMelnevoConnectorService {

    /**
     * Logs entry and exit of each public call; the tryCall helpers also use it to log every
     * exception they rethrow.
     */
    private static final Logger LOGGER = LogManager.getLogger(MelnevoConnectorService.class);

    /**
     * Shared message for the empty-argument checks, including the Melnevo ID check in
     * resolveMelnevoIdToSapSystemID.
     */
    private static final String PROJECT_ID_NULL_ERROR_MESSAGE = "Project ID cannot be empty";

    /**
     * Compared with the server version of each newly created client; when null,
     * createServiceClient skips the comparison and no update warning is raised.
     */
    private final MelnevoVersion pluginVersion;

    /**
     * Holds the per-server state that callAndBroadcastServerState reads before and writes after
     * every call, so all methods here feed the same state.
     */
    private final IServerStateBroadcastService stateBroadcast;

    private final INotificationService notificationService;

    /**
     * Passed unchanged to every client creator; held as an immutable copy, so later writes to the
     * caller's varargs array have no effect.
     */
    private final ImmutableList<String> userAgents;

    /**
     * @param pluginVersion      The version of the plugin. Can be {@code null} to never trigger an
     *                           upgrade recommendation.
     * @param stateBroadcast     The status broadcast service.
     * @param notificationService The notification service.
     * @param userAgents         strings that identify the executing application for the user agent HTTP header.
     */
    public MelnevoConnectorService(MelnevoVersion pluginVersion,
            IServerStateBroadcastService stateBroadcast, INotificationService notificationService,
            String... userAgents) {
        // Not null-checked, unlike the two services, because a null plugin version is a supported
        // way to turn off update warnings.
        this.pluginVersion = pluginVersion;
        this.stateBroadcast = Objects.requireNonNull(stateBroadcast);
        this.notificationService = Objects.requireNonNull(notificationService);
        // ImmutableList.copyOf rejects null elements, so a null user agent string fails here with
        // a NullPointerException rather than at client creation.
        this.userAgents = ImmutableList.copyOf(userAgents);
    }

    /**
     * Caches the currently active service clients (usually just one per server).
     */
    private final LoadingCache<CacheKey, IIdeServiceClient> serviceClientCache =
            CacheBuilder.newBuilder().build(new CacheLoader<CacheKey, IIdeServiceClient>() {
                // Runs only on a cache miss. A NetworkExceptionBase thrown here reaches
                // LoadingCache.get wrapped in an ExecutionException, and a failed load is not
                // cached, so the next call for the same key tries creation again. The cache has no
                // size or time limit, so created clients stay for the life of this service.
                @Override
                public @NonNull IIdeServiceClient load(@NonNull CacheKey key) throws NetworkExceptionBase {
                    return createServiceClient(key.server, key.authenticationInfo);
                }
            });

    /**
     * Value key for the client cache: two lookups share one client only when both the server URI
     * and the authentication info are equal. The same server with other credentials therefore gets
     * its own client.
     */
    @VisibleForTesting
    static final class CacheKey {

        private final URI server;
        private final AuthenticationInfo authenticationInfo;

        private CacheKey(URI server, AuthenticationInfo authenticationInfo) {
            // Both parts are required, so a null server or credentials fails with a
            // NullPointerException before any cache lookup or network call.
            this.server = Objects.requireNonNull(server);
            this.authenticationInfo = Objects.requireNonNull(authenticationInfo);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // instanceof also rejects null, and because the class is final no subclass can break
            // symmetry.
            if (!(other instanceof CacheKey)) {
                return false;
            }
            CacheKey that = (CacheKey) other;
            return Objects.equals(server, that.server) && Objects.equals(authenticationInfo, that.authenticationInfo);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, as the cache requires for equal
            // keys to meet.
            return Objects.hash(server, authenticationInfo);
        }

        @Override
        public String toString() {
            return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
        }
    }

    /**
     * Called only by the cache loader and by tests. The first creator whose block finishes without
     * a NetworkExceptionBase supplies the client, so the list order decides which client type is
     * preferred.
     */
    @VisibleForTesting
    IIdeServiceClient createServiceClient(URI server, AuthenticationInfo authenticationInfo)
            throws NetworkExceptionBase {
        ImmutableList<IServiceClientCreator> creators = ImmutableList.of(
                Melnevo87IdeServiceClient::create,
                Melnevo71IdeServiceClient::create,
                Melnevo67IdeServiceClient::create
        );
        // Created before the loop so that each failed attempt can be attached to it as a
        // suppressed exception; if all three creators fail, the thrown exception carries three
        // suppressed causes.
        NetworkExceptionBase exception = new MelnevoUnreachableException(server);
        for (IServiceClientCreator creator : creators) {
            try {
                IIdeServiceClient serviceClient = creator.create(server, authenticationInfo, userAgents, notificationService);

                // Any NetworkExceptionBase thrown in this try block, not only one from create, is
                // recorded and the loop moves to the next creator.
                MelnevoVersion serverVersion = serviceClient.getServerVersion();
                // Because clients are cached, this warning is raised once per cache miss, not once
                // per service call.
                if (pluginVersion != null && shouldRecommendPluginUpdate(serverVersion, pluginVersion)) {
                    notificationService.reportNotification(ENotificationCause.INDIRECT,
                            ENotificationSeverity.WARNING, new HigherServerVersionNotification(server,
                                    serverVersion, pluginVersion));
                }

                return serviceClient;
            } catch (NetworkExceptionBase e) {
                exception.addSuppressed(e);
            }
        }
        // Reached only after every creator failed with a NetworkExceptionBase.
        throw exception;
    }

    /**
     * Returns true iff the Melnevo version is higher than the plugin version with respect to
     * the major and minor digits.
     * If pluginVersion is {@code 0.0.*}, return false.
     */
    @VisibleForTesting
    static boolean shouldRecommendPluginUpdate(MelnevoVersion melnevoVersion, MelnevoVersion pluginVersion) {
        // Only major and minor are compared; patch parts are ignored.
        int pluginMajor = pluginVersion.getMajor();
        int pluginMinor = pluginVersion.getMinor();

        // A plugin version with major 0 and minor 0 never triggers a recommendation, whatever the
        // server reports.
        if (pluginMajor == 0 && pluginMinor == 0) {
            return false;
        }

        int serverMajor = melnevoVersion.getMajor();
        int serverMinor = melnevoVersion.getMinor();

        // Plugin 7.3 with server 7.4 gives true (same major, higher minor). Server 8.0 gives true
        // because a higher major wins whatever the minor is. Server 7.3.9 gives false because only
        // the patch differs, and server 6.9 gives false.
        return serverMajor > pluginMajor || (serverMajor == pluginMajor && serverMinor > pluginMinor);
    }

    private IIdeServiceClient loadServiceClientFromCache(URI server, AuthenticationInfo authenticationInfo)
            throws NetworkExceptionBase {
        try {
            // A fresh key is built on each call; an equal key finds the client already loaded, so
            // the creators run again only after a failed load.
            return serviceClientCache.get(new CacheKey(server, authenticationInfo));
        } catch (ExecutionException e) {
            // The loader's checked failure arrives wrapped in an ExecutionException. It is turned
            // into an unreachable exception with the original kept as suppressed, so callers see
            // only NetworkExceptionBase. Unchecked loader failures arrive as Guava's
            // UncheckedExecutionException, which this catch does not handle.
            NetworkExceptionBase unreachableException = new MelnevoUnreachableException(server);
            unreachableException.addSuppressed(e);
            throw unreachableException;
        }
    }

    @Override
    public EMelnevoServerState getAndBroadcastServerState(URI server,
            AuthenticationInfo authenticationInfo) {
        // A null format makes log4j trace the entry with just the given parameters.
        LOGGER.traceEntry(null, server);
        try {
            // Performs actual service calls, which also update the broadcast server state.

            // First call the projects api, which is available on each server. If this succeeds, we know that we are connected.
            tryCall(false, server, authenticationInfo, IIdeServiceClient::getProjects);

            // Now, we call the license endpoint to check if we have a valid license, which we can only do if the projects endpoint succeeded.
            boolean licenseValid = tryCall(false, server, authenticationInfo, IIdeServiceClient::hasValidLicense);
            // Neither call passes callRequiresLicense, so the state already broadcast by those
            // calls is left as it is; only the returned value reports the invalid license.
            if (!licenseValid) {
                return LOGGER.traceExit(EMelnevoServerState.LICENSE_INVALID);
            }

            // If no error occurred, we know that we are connected and that we have a working license on the server
            return LOGGER.traceExit(EMelnevoServerState.REACHABLE);
        } catch (NetworkExceptionBase e) {
            // Any network failure of either call ends here; callAndBroadcastServerState has
            // already broadcast the state carried by the exception, and this method returns that
            // state instead of throwing.
            LOGGER.catching(e);
            return LOGGER.traceExit(e.getServerState());
        }
    }

    @Override
    public IdeFindingsWithCount getFindings(URI server,
                                            AuthenticationInfo authenticationInfo, String publicProjectId,
                                            CodePath path, boolean caseInsensitivePath, IdeCommit commit, boolean includeSubpaths)
            throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
        // A null or empty project ID fails with an IllegalArgumentException before any client
        // lookup or network traffic; the same check opens the other project methods below.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, publicProjectId, path, caseInsensitivePath, commit, includeSubpaths);

        IdeFindingsWithCount result;
        // includeSubpaths chooses between the recursive and the single-path client call, and both
        // get the same arguments. The cast gives each lambda an explicit target type rather than
        // leaving it to inference across the generic overloads. Only the two listed exception
        // types are rethrown as themselves.
        if (includeSubpaths) {
            result = tryCall(false, server, authenticationInfo,
                    (IServiceCallFunction<IIdeServiceClient, IdeFindingsWithCount, ApiExceptionBase>) serviceClient -> serviceClient
                            .getFindingsRecursive(publicProjectId, path, caseInsensitivePath, commit, false),
                    ProjectNotFoundException.class, BranchNotFoundException.class);
        } else {
            result = tryCall(false, server, authenticationInfo,
                    (IServiceCallFunction<IIdeServiceClient, IdeFindingsWithCount, ApiExceptionBase>) serviceClient -> serviceClient
                        .getFindings(publicProjectId, path, caseInsensitivePath, commit, false),
                    ProjectNotFoundException.class, BranchNotFoundException.class);
        }

        // traceExit logs the result and returns it unchanged; every public method here ends this
        // way.
        return LOGGER.traceExit(result);
    }

    @Override
    public IdeCheckDescription getCheckDescription(URI server,
            AuthenticationInfo authenticationInfo, String publicProjectId, IdeFinding finding)
            throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException, CheckDescriptionNotFoundException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, publicProjectId, finding);

        // Uses the three-exception tryCall overload. A project, support or description failure
        // reaches the caller as its own type, and any other API exception becomes an
        // AssertionError.
        IdeCheckDescription result = tryCall(false, server, authenticationInfo,
                (IServiceCallFunction<IIdeServiceClient, IdeCheckDescription, ApiExceptionBase>) serviceClient -> serviceClient
                        .getCheckDescription(publicProjectId, finding),
                ProjectNotFoundException.class, ApiNotSupportedException.class, CheckDescriptionNotFoundException.class);
        return LOGGER.traceExit(result);
    }

    @Override
    public List<ProjectMapping> getProjectMappings(URI server, AuthenticationInfo authenticationInfo,
                                                   String publicProjectId,
                                                   String branch, List<String> relativePaths) throws NetworkExceptionBase {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, publicProjectId, branch, relativePaths);
        // The client method takes the relative paths before the branch, the reverse of this
        // method's parameter order.
        List<ProjectMapping> result = tryCall(false, server, authenticationInfo,
                serviceClient -> serviceClient.calculateProjectMappings(publicProjectId, relativePaths, branch));
        return LOGGER.traceExit(result);
    }

    @Override
    public boolean flagFindingAsFalsePositive(URI server,
            AuthenticationInfo authenticationInfo, String publicProjectId,
            IIdeIdentifiableFinding finding, long timestamp, String branchName, String comment)
            throws NetworkExceptionBase {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, publicProjectId, finding, timestamp, branchName, comment);
        // The user name comes from the same authentication info used to pick the cached client, so
        // the flag is recorded for the user whose credentials made the request.
        boolean wasSuccessful = tryCall(false, server, authenticationInfo, serviceClient -> serviceClient
                .flagFindingAsFalsePositive(publicProjectId, authenticationInfo.getUsername(), finding,
                        timestamp, branchName, comment));
        return LOGGER.traceExit(wasSuccessful);
    }

    @Override
    public boolean flagFindingAsTolerated(URI server,
            AuthenticationInfo authenticationInfo, String publicProjectId,
            IIdeIdentifiableFinding finding, long timestamp, String branchName, String comment)
            throws NetworkExceptionBase {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, publicProjectId, finding, timestamp, branchName, comment);
        // Same flow as flagFindingAsFalsePositive, with the user name again taken from the
        // request's authentication info.
        boolean wasSuccessful = tryCall(false, server, authenticationInfo, serviceClient -> serviceClient
                .flagFindingAsTolerated(publicProjectId, authenticationInfo.getUsername(), finding, timestamp,
                        branchName, comment));
        return LOGGER.traceExit(wasSuccessful);
    }

    @Override
    public Set<String> getProjects(URI server,
            AuthenticationInfo authenticationInfo) throws NetworkExceptionBase {
        LOGGER.traceEntry(null, server);
        // The same projects call that getAndBroadcastServerState uses as its connectivity check,
        // so a success here also broadcasts REACHABLE unless the license is known to be invalid.
        Set<String> result = tryCall(false, server, authenticationInfo, IIdeServiceClient::getProjects);
        return LOGGER.traceExit(result);
    }

    @Override
    public Set<String> getBranches(URI server,
            AuthenticationInfo authenticationInfo, String publicProjectId) throws NetworkExceptionBase {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, publicProjectId);
        // Delegates to the client's active-branches call; the zero-exception tryCall overload
        // turns any API exception into an AssertionError.
        Set<String> result = tryCall(false, server, authenticationInfo,
                serviceClient -> serviceClient.getActiveBranches(publicProjectId));
        return LOGGER.traceExit(result);
    }

    @Override
    public String getDefaultBranch(URI server,
            AuthenticationInfo authenticationInfo, String publicProjectId) throws NetworkExceptionBase {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, publicProjectId);
        String result = tryCall(false, server, authenticationInfo,
                serviceClient -> serviceClient.getDefaultBranch(publicProjectId));
        return LOGGER.traceExit(result);
    }

    @Override
    public IdePreCommitResult requestPreCommit3Result(URI server,
                                                      AuthenticationInfo authenticationInfo, String publicProjectId, String branch, Map<CodePath, @Nullable String> fileHashes)
            throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, publicProjectId, branch);
        // One of the three pre-commit calls that pass callRequiresLicense as true, so a success
        // here sets REACHABLE even when the previous state was LICENSE_INVALID.
        IdePreCommitResult result = tryCall(true, server, authenticationInfo,
                serviceClient -> serviceClient.requestPreCommit3Result(publicProjectId, branch, fileHashes),
                ApiNotSupportedException.class, ProjectNotFoundException.class);
        return LOGGER.traceExit(result);
    }

    @Override
    public IdePreCommitResult pollPreCommit3Result(URI server, AuthenticationInfo authenticationInfo,
                                                   String publicProjectId, String token, Collection<CodePath> uploadedFiles)
            throws NetworkExceptionBase, ApiNotSupportedException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, publicProjectId, token);
        // Uses the token from a previous pre-commit request, and like it counts as a licensed call
        // for the state update.
        IdePreCommitResult result = tryCall(true, server, authenticationInfo,
                serviceClient -> serviceClient.pollPreCommit3Result(publicProjectId, token, uploadedFiles),
                ApiNotSupportedException.class);
        return LOGGER.traceExit(result);
    }

    @Override
    public boolean clearPreCommitBranch(URI server, AuthenticationInfo authenticationInfo, String publicProjectId,
            String commit, String branch) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(publicProjectId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, commit, branch);
        // Also a licensed call; only the support and project failures listed are passed on as
        // their own types.
        boolean successful = tryCall(true, server, authenticationInfo,
                serviceClient -> serviceClient.clearPreCommitBranch(publicProjectId, commit, branch),
                ApiNotSupportedException.class, ProjectNotFoundException.class);
        return LOGGER.traceExit(successful);
    }

    @Override
    public IdePreCommitServerLimits getPreCommitServerLimits(URI server, AuthenticationInfo authenticationInfo)
            throws NetworkExceptionBase {
        LOGGER.traceEntry(null, server);
        // Not counted as a licensed call, so a known LICENSE_INVALID state survives a successful
        // limits request.
        IdePreCommitServerLimits preCommitServerLimits = tryCall(false, server, authenticationInfo,
                IIdeServiceClient::getPreCommitServerLimits);
        return LOGGER.traceExit(preCommitServerLimits);
    }

    @Override
    public String resolveMelnevoIdToSapSystemID(URI server,
            AuthenticationInfo authenticationInfo, String melnevoId) throws NetworkExceptionBase {
        // The same empty-ID check applies to the Melnevo ID, and it reuses the project ID
        // message.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(melnevoId), PROJECT_ID_NULL_ERROR_MESSAGE);
        LOGGER.traceEntry(null, server, melnevoId);
        // Delegates ID resolution to the client; failures other than network ones become an
        // AssertionError.
        String result = tryCall(false, server, authenticationInfo,
                serviceClient -> serviceClient.resolveMelnevoIdToSapSystemID(melnevoId));
        return LOGGER.traceExit(result);
    }

    @Override
    public String synchronizeAbapProjects(URI server, AuthenticationInfo authenticationInfo, String sapSystemId)
            throws NetworkExceptionBase {
        LOGGER.traceEntry(null, server, sapSystemId);
        // Returns the client's string result unchanged; isSynchronizingAbapProjects takes the sync
        // ID as its second argument.
        String result = tryCall(false, server, authenticationInfo,
                serviceClient -> serviceClient.synchronizeAbapProjects(sapSystemId));
        return LOGGER.traceExit(result);
    }

    @Override
    public boolean isSynchronizingAbapProjects(URI server,
            AuthenticationInfo authenticationInfo, String sapSystemId, String syncId)
            throws NetworkExceptionBase {
        LOGGER.traceEntry(null, server, sapSystemId, syncId);
        // Polling call with the SAP system ID and sync ID; it updates the broadcast state like
        // every other call.
        boolean result = tryCall(false, server, authenticationInfo,
                serviceClient -> serviceClient.isSynchronizingAbapProjects(sapSystemId, syncId));
        return LOGGER.traceExit(result);
    }

	// ######################
	// helper methods for tryCall
    // ######################

    private <T> T tryCall(boolean callRequiresLicense, URI server, AuthenticationInfo authenticationInfo,
            IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall) throws NetworkExceptionBase {
        // Overload for calls that declare no API exception: any ApiExceptionBase is treated as
        // impossible and rethrown as an AssertionError, which is unchecked.
        try {
            return callAndBroadcastServerState(callRequiresLicense, server, authenticationInfo, serviceCall);
        } catch (NetworkExceptionBase e) {
            // LOGGER.throwing logs the throwable and returns it, so logging and rethrowing fit in
            // one expression.
            throw LOGGER.throwing(e);
        } catch (ApiExceptionBase e) {
            throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
        }
    }

    /**
     * The Class argument lets the caught ApiExceptionBase be rethrown with the static type E1, so
     * callers only need to declare that one exception.
     */
    private <T, E1 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense, URI server,
            AuthenticationInfo authenticationInfo,
            IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall, Class<E1> possibleException1)
            throws NetworkExceptionBase, E1 {
        try {
            return callAndBroadcastServerState(callRequiresLicense, server, authenticationInfo, serviceCall);
        } catch (NetworkExceptionBase e) {
            throw LOGGER.throwing(e);
        } catch (ApiExceptionBase e) {
            if (possibleException1.isInstance(e)) {
                // The cast is checked by isInstance just above, so it cannot fail here.
                throw LOGGER.throwing(possibleException1.cast(e));
            }
            throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
        }
    }

    /**
     * Checks run in order and the first match wins, which matters only if one listed class is a
     * subtype of another.
     */
    private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense, URI server,
            AuthenticationInfo authenticationInfo,
            IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
            Class<E1> possibleException1, Class<E2> possibleException2) throws NetworkExceptionBase, E1, E2 {
        try {
            return callAndBroadcastServerState(callRequiresLicense, server, authenticationInfo, serviceCall);
        } catch (NetworkExceptionBase e) {
            throw LOGGER.throwing(e);
        } catch (ApiExceptionBase e) {
            if (possibleException1.isInstance(e)) {
                throw LOGGER.throwing(possibleException1.cast(e));
            }
            if (possibleException2.isInstance(e)) {
                throw LOGGER.throwing(possibleException2.cast(e));
            }
            throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
        }
    }

    /**
     * Three-exception form of the same pattern; anything matching none of the three classes
     * becomes an AssertionError.
     */
    private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase, E3 extends ApiExceptionBase> T tryCall(
            boolean callRequiresLicense, URI server, AuthenticationInfo authenticationInfo,
            IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall, Class<E1> possibleException1,
            Class<E2> possibleException2, Class<E3> possibleException3) throws NetworkExceptionBase, E1, E2, E3 {
        try {
            return callAndBroadcastServerState(callRequiresLicense, server, authenticationInfo, serviceCall);
        } catch (NetworkExceptionBase e) {
            throw LOGGER.throwing(e);
        } catch (ApiExceptionBase e) {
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
     * The state is written only after the service call returns. An API exception of type E passes
     * through without touching the broadcast state, while a network failure, from the cache load
     * or from the call itself, sets the state carried by the exception.
     */
    private <T, E extends ApiExceptionBase> T callAndBroadcastServerState(boolean callRequiresLicense, URI server, AuthenticationInfo authenticationInfo,
            IServiceCallFunction<IIdeServiceClient, T, E> serviceCall) throws NetworkExceptionBase, E {
        try {
            IIdeServiceClient client = loadServiceClientFromCache(server, authenticationInfo);
            T result = serviceCall.apply(client);

            // A server with no recorded state is treated as UNREACHABLE, which
            // deduceNextServerState then turns into REACHABLE.
            EMelnevoServerState currentState = stateBroadcast.getServerState(server).orElse(EMelnevoServerState.UNREACHABLE);
            EMelnevoServerState newState = deduceNextServerState(currentState, callRequiresLicense);
            stateBroadcast.updateServerState(server, newState);

            return result;
        } catch (NetworkExceptionBase e) {
            stateBroadcast.updateServerState(server, e.getServerState());
            throw e;
        }
    }

    /**
     * Calculates the next server state based on the current state, and the result of the previous API request.
     *
     * @param previousServerState the previous state of the Melnevo server
     * @param callRequiresLicense whether the request required a valid license
     * @return the resulting new Melnevo server state
     */
    private static EMelnevoServerState deduceNextServerState(EMelnevoServerState previousServerState,
                                                               boolean callRequiresLicense) {
        // Three cases: a licensed call always gives REACHABLE; an unlicensed call on a
        // LICENSE_INVALID server keeps LICENSE_INVALID; an unlicensed call in any other state
        // gives REACHABLE.
        if (!callRequiresLicense && previousServerState == EMelnevoServerState.LICENSE_INVALID) {
            // a call that does not require a valid license says nothing about the license,
            // so the known invalid license state is kept instead of being overridden with REACHABLE
            return EMelnevoServerState.LICENSE_INVALID;
        }
        return EMelnevoServerState.REACHABLE;
    }

    /**
     * @return The User-Agent HTTP header value to be used with the plugin.
     * @param product An identifier of the plugin product.
     * @param version The plugin version.
     * @param systemInformation Additional system information.
     */
    public static String buildUserAgent(@Nullable String product, @Nullable String version,
            @Nullable String systemInformation) {
        // Null and empty are treated alike for all three parts; product and version fall back to
        // "unknown".
        if (Strings.isNullOrEmpty(product)) {
            product = "unknown";
        }
        if (Strings.isNullOrEmpty(version)) {
            version = "unknown";
        }
        // Without system information the parenthesized part is left out: (null, "", null) gives
        // "unknown/unknown", while ("x", "1.2", "y") gives "x/1.2 (y)".
        if (Strings.isNullOrEmpty(systemInformation)) {
            return String.format("%s/%s", product, version);
        }
        return String.format("%s/%s (%s)", product, version, systemInformation);
    }

    /**
     * Build the java version part of a user agent string.
     */
    public static String buildJavaUserAgent() {
        // Reads the live JVM properties; the Properties overload lets tests pass fixed values
        // instead.
        return buildJavaUserAgent(System.getProperties());
    }

    /**
     * Build the java version part of a user agent string.
     */
    @VisibleForTesting
    static String buildJavaUserAgent(Properties systemProperties) {
        // A missing java.version becomes "unknown" and a missing java.vm.name drops the
        // parentheses, so an empty property set gives "Java/unknown".
        return buildUserAgent("Java", systemProperties.getProperty("java.version"), systemProperties.getProperty("java.vm.name"));
    }

    /**
     * Build the os information part of a user agent string.
     */
    public static String buildOsUserAgent() {
        // Same split as the Java helper: live system properties here, injectable ones in the
        // overload below.
        return buildOsUserAgent(System.getProperties());
    }

    /**
     * Build the os information part of a user agent string.
     */
    @VisibleForTesting
    static String buildOsUserAgent(Properties systemProperties) {
        String osName = systemProperties.getProperty("os.name");
        String osVersion = systemProperties.getProperty("os.version");
        String osArchitecture = systemProperties.getProperty("os.arch");

        // The product is the OS name up to its first space, e.g. "Windows 10" becomes "Windows"
        String product = osName;
        int indexOfSpace = osName.indexOf(' ');
        if (indexOfSpace >= 0) {
            product = osName.substring(0, indexOfSpace);
        }

        // With os.name "Windows 10", os.version "10.0" and os.arch "amd64", the result is
        // "Windows/10.0 (Windows 10 on amd64)".
        String comment = osName + " on " + osArchitecture;
        return buildUserAgent(product, osVersion, comment);
    }

}
