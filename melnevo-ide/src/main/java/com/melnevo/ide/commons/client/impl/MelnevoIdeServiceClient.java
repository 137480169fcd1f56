/*
 * Routes each method of the IDE's server client to a service-call object chosen for the connected
 * server version. The constructor builds one OkHttp client and decides from the server version
 * whether requests drop the Accept header. It then fills a ServiceCallRegistry using that client
 * and the server URL, so the HTTP client has to exist before the registry is built. Every public
 * API method goes through getServiceCall, which either returns the registered implementation or
 * throws ApiNotSupportedException naming the required version. Some methods add client-side
 * checks: branch existence for findings and resource types, a non-empty partition set for impacted
 * tests, and a license check before each pre-commit call.
 */
package com.melnevo.ide.commons.client.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.LicenseExpiredException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.RationaleRequiredException;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;
import com.melnevo.ide.commons.client.impl.calls.ICalculateProjectMappingsServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IFlagFindingServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetActiveBranchesServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetCheckDescriptionsServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetDefaultBranchServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetSourceCodeServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetFindingsServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetImpactedTestsServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetPreCommitServerLimitsServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetProjectsServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetRelatedTestsServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetResourceTypeServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetServerSupportedApiVersionsServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IGetTestwiseCoveragePartitionsServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IHasValidLicenseServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IPreCommitServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IResolveMelnevoIdToSapSystemIdServiceCall;
import com.melnevo.ide.commons.client.impl.calls.IServiceCall;
import com.melnevo.ide.commons.client.impl.calls.ISynchronizeAbapProjectsServiceCall;
import com.melnevo.ide.commons.client.impl.calls.ServiceCallRegistry;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Fetches data from a Melnevo server over HTTP. Each API is served by the service-call implementation registered
 * for the connected server version.
 */
public class MelnevoIdeServiceClient implements IIdeServiceClient {

	/**
	 * The oldest Melnevo server that this client is willing to talk to at all.
	 */
	public static final MelnevoVersion MINIMUM_SUPPORTED_SERVER_VERSION = new MelnevoVersion(6, 7);

	/**
	 * The oldest server version that honours the {@code Accept} header. For older servers the client strips the
	 * {@code Accept} header from its requests.
	 */
	private static final MelnevoVersion MINIMUM_SERVER_VERSION_SUPPORTING_ACCEPT_HEADER = new MelnevoVersion(
			2025, 5);

	/**
	 * Only its server URL is read here, both for building the registry and for the server URL
	 * carried by the ApiNotSupportedException and LicenseExpiredException thrown by this class.
	 */
	private final MelnevoConnectionDetails connectionDetails;
	/**
	 * Fixed at construction; the Accept-header decision and the registry build both depend on it,
	 * so a client cannot switch server versions after it is created.
	 */
	private final MelnevoVersion serverVersion;
	/**
	 * When true, ensureValidLicense returns without asking the server, so the three pre-commit
	 * methods send no license request at all.
	 */
	private final boolean disableLicenseCheckForTesting;

	/**
	 * Single HTTP client shared by every registered service call; close shuts down its dispatcher
	 * executor and empties its connection pool.
	 */
	private final OkHttpClient httpClient;
	/**
	 * Built once from serverVersion and consulted by getServiceCall on every API call, either for
	 * an implementation or for the minimum version an interface needs.
	 */
	private final ServiceCallRegistry serviceCalls;

	/**
	 * Creates the client for the given {@link MelnevoConnectionDetails}.
	 *
	 * @param connectionDetails              the server URL and credentials.
	 * @param authorizationProvider          provides the {@code Authorization} header of each request.
	 * @param userAgent                      the User-Agent value used for requests.
	 * @param serverVersion                  the version of the Melnevo server this client talks to.
	 * @param disableLicenseCheckForTesting  if true, skips the pre-commit license check; intended for tests.
	 */
	public MelnevoIdeServiceClient(MelnevoConnectionDetails connectionDetails,
			IAuthorizationProvider authorizationProvider, String userAgent, MelnevoVersion serverVersion,
			boolean disableLicenseCheckForTesting) {
		// Delegates with the system DNS resolver, so normal use resolves hosts as usual while
		// tests can pass their own Dns to the other constructor.
		this(connectionDetails, authorizationProvider, userAgent, serverVersion, disableLicenseCheckForTesting,
				Dns.SYSTEM);
	}

	/**
	 * Creates the client for the given {@link MelnevoConnectionDetails} and a custom {@link Dns}.
	 *
	 * @param connectionDetails             the server URL and credentials.
	 * @param authorizationProvider         provides the {@code Authorization} header of each request.
	 * @param userAgent                     the User-Agent value used for requests.
	 * @param serverVersion                 the version of the Melnevo server this client talks to.
	 * @param disableLicenseCheckForTesting if true, skips the pre-commit license check; intended for tests.
	 * @param dns                           the {@link Dns} resolver used by the HTTP client.
	 */
	@VisibleForTesting
	public MelnevoIdeServiceClient(MelnevoConnectionDetails connectionDetails,
			IAuthorizationProvider authorizationProvider, String userAgent, MelnevoVersion serverVersion,
			boolean disableLicenseCheckForTesting, Dns dns) {
		// Null connection details, server version or user agent fail at construction rather than
		// on the first request.
		this.connectionDetails = Objects.requireNonNull(connectionDetails);
		this.serverVersion = Objects.requireNonNull(serverVersion);
		this.disableLicenseCheckForTesting = disableLicenseCheckForTesting;
		// The result is true when the version compares below 2025.5: a server reporting 6.7 gets
		// its Accept headers stripped, while 2025.5 or any later version keeps them.
		boolean stripAcceptHeader = serverVersion.compareTo(MINIMUM_SERVER_VERSION_SUPPORTING_ACCEPT_HEADER) < 0;
		// The HTTP client must be assigned before the registry is built, because
		// createServiceCallRegistry reads the httpClient field rather than a parameter; swapping
		// these two statements would pass a null client to every suppliers factory.
		this.httpClient = OkHttpUtils.createClient(connectionDetails, Objects.requireNonNull(authorizationProvider),
				Objects.requireNonNull(userAgent), stripAcceptHeader, dns);
		this.serviceCalls = createServiceCallRegistry(connectionDetails, serverVersion);
	}

	/**
	 * Registers, for each service-call interface, the suppliers returned by that interface's
	 * static suppliers factory, all bound to the one shared HTTP client and the same server URL.
	 */
	private ServiceCallRegistry createServiceCallRegistry(MelnevoConnectionDetails connectionDetails,
			MelnevoVersion serverVersion) {
		URI serverUrl = connectionDetails.getServerCredentials().getServerUrl();
		var builder = new ServiceCallRegistry.Builder()
				.registerAll(IGetServerSupportedApiVersionsServiceCall.class, IGetServerSupportedApiVersionsServiceCall
						.suppliers(httpClient, serverUrl))
				.registerAll(IGetProjectsServiceCall.class, IGetProjectsServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IGetActiveBranchesServiceCall.class,
						IGetActiveBranchesServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IGetDefaultBranchServiceCall.class,
						IGetDefaultBranchServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IGetSourceCodeServiceCall.class, IGetSourceCodeServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IResolveMelnevoIdToSapSystemIdServiceCall.class,
						IResolveMelnevoIdToSapSystemIdServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(ISynchronizeAbapProjectsServiceCall.class,
						ISynchronizeAbapProjectsServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IGetFindingsServiceCall.class, IGetFindingsServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IGetImpactedTestsServiceCall.class,
						IGetImpactedTestsServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IGetRelatedTestsServiceCall.class,
						IGetRelatedTestsServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IGetTestwiseCoveragePartitionsServiceCall.class,
						IGetTestwiseCoveragePartitionsServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IGetCheckDescriptionsServiceCall.class,
						IGetCheckDescriptionsServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IFlagFindingServiceCall.class, IFlagFindingServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(ICalculateProjectMappingsServiceCall.class,
						ICalculateProjectMappingsServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IPreCommitServiceCall.class, IPreCommitServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IGetPreCommitServerLimitsServiceCall.class,
						IGetPreCommitServerLimitsServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IHasValidLicenseServiceCall.class,
						IHasValidLicenseServiceCall.suppliers(httpClient, serverUrl))
				.registerAll(IGetResourceTypeServiceCall.class,
						IGetResourceTypeServiceCall.suppliers(httpClient, serverUrl));
		// The registry receives serverVersion at build time. An interface left out of the chain
		// above leads getServiceCall to its IllegalStateException path when the registry has no
		// minimum version for it.
		return builder.build(serverVersion);
	}

	/**
	 * Returns the version of the connected Melnevo server. This is what every service-call strategy was selected
	 * against.
	 */
	@Override
	public MelnevoVersion getServerVersion() {
		return serverVersion;
	}

	/**
	 * Returns the registered implementation of the given service-call interface for the connected server, or throws
	 * an {@link ApiNotSupportedException} if the server is too old for it.
	 */
	@SuppressWarnings("unchecked")
	private <T extends IServiceCall> T getServiceCall(Class<T> serviceCallInterface) throws ApiNotSupportedException {
		// Present when the registry holds an implementation for this interface at serverVersion;
		// an empty result sends control to the error path below.
		Optional<T> serviceCall = serviceCalls.getServiceCall(serviceCallInterface);
		if (serviceCall.isPresent()) {
			return serviceCall.get();
		}

		// An empty minimum version means the interface was never registered in
		// createServiceCallRegistry. That is a programming error rather than an old server, hence
		// the unchecked IllegalStateException instead of ApiNotSupportedException.
		MelnevoVersion minimumRequiredServerVersion = serviceCalls.getMinimumRequiredServerVersion(serviceCallInterface)
				.orElseThrow(() -> new IllegalStateException(
						"No service-call Strategy was ever registered for " + serviceCallInterface.getName()));

		// The message names both versions, for example "Melnevo server 6.7 does not support
		// IGetFindingsServiceCall; requires at least 7.0".
		throw new ApiNotSupportedException(connectionDetails.getServerCredentials().getServerUrl(),
				minimumRequiredServerVersion,
				"Melnevo server " + serverVersion + " does not support " + serviceCallInterface.getSimpleName()
						+ "; requires at least " + minimumRequiredServerVersion);
	}

	/**
	 * Like the other delegating methods below, this looks up its service call on each invocation,
	 * so an unsupported API surfaces only when the method is used, not at construction.
	 */
	@Override
	public MelnevoVersionRange getServerSupportedApiVersions() throws NetworkExceptionBase {
		return getServiceCall(IGetServerSupportedApiVersionsServiceCall.class).getServerSupportedApiVersions();
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		return getServiceCall(IGetProjectsServiceCall.class).getProjects();
	}

	/**
	 * Also called by getFindings and getResourceType to verify that a branch exists, which adds
	 * one request to those calls whenever the check runs.
	 */
	@Override
	public Set<String> getActiveBranches(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		return getServiceCall(IGetActiveBranchesServiceCall.class).getActiveBranches(publicProjectId);
	}

	@Override
	public String getDefaultBranch(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		return getServiceCall(IGetDefaultBranchServiceCall.class).getDefaultBranch(publicProjectId);
	}

	@Override
	public String getSourceCode(String publicProjectId, String uniformPath, CommitDescriptor commit)
			throws NetworkExceptionBase, ProjectNotFoundException {
		return getServiceCall(IGetSourceCodeServiceCall.class).getSourceCode(publicProjectId, uniformPath, commit);
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		return getServiceCall(IResolveMelnevoIdToSapSystemIdServiceCall.class)
				.resolveMelnevoIdToSapSystemID(publicProjectId);
	}

	@Override
	public String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase, SAPSystemNotFoundException {
		return getServiceCall(ISynchronizeAbapProjectsServiceCall.class).synchronizeAbapProjects(sapSystemId);
	}

	/**
	 * Shares ISynchronizeAbapProjectsServiceCall with synchronizeAbapProjects, so on a server too
	 * old for that interface both methods fail together.
	 */
	@Override
	public boolean isSynchronizingAbapProjects(String sapSystemId, String updateId) throws NetworkExceptionBase {
		return getServiceCall(ISynchronizeAbapProjectsServiceCall.class).isSynchronizingAbapProjects(sapSystemId, updateId);
	}

	/**
	 * Fetches findings first. Only if the commit names a branch and the result list is empty does
	 * it ask for the project's active branches. An unknown branch thus surfaces as
	 * BranchNotFoundException instead of an empty result, while a non-empty result costs no extra
	 * request.
	 */
	@Override
	public IdeFindingsWithCount getFindings(String publicProjectId, CodePath codePath, boolean caseInsensitivePath,
			IdeCommit commit, int maxFindings) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		IdeFindingsWithCount ideFindings = getServiceCall(IGetFindingsServiceCall.class)
				.getFindings(publicProjectId, codePath, caseInsensitivePath, commit, maxFindings);
		Optional<String> branch = commit.getBranchName();
		// Example: branch "feature" with zero findings and active branches {"main"} throws. The
		// same branch with three findings returns them unchanged, and zero findings on "main"
		// returns the empty result.
		if (branch.isPresent() && ideFindings.findings.isEmpty() && !getActiveBranches(publicProjectId).contains(branch.get())) {
			throw new BranchNotFoundException(branch.get());
		}
		return ideFindings;
	}

	@Override
	public ImmutableList<IdeImpactedTestCase> getImpactedTests(String publicProjectId, IdeCommit baseline,
			IdeCommit end, Set<String> partitions) throws NetworkExceptionBase, ProjectNotFoundException {
		// Rejects an empty set with IllegalArgumentException before the service-call lookup, so
		// even an unsupported server reports the empty set first and no request is sent.
		Preconditions.checkArgument(!partitions.isEmpty(),
				"partitions must not be empty; first retrieve the available partitions via getTestwiseCoveragePartitions");
		return getServiceCall(IGetImpactedTestsServiceCall.class)
				.getImpactedTests(publicProjectId, baseline, end, partitions);
	}

	@Override
	public ImmutableList<IdeImpactedTestCase> getRelatedTests(String publicProjectId, IdeCommit baseline,
			IdeCommit end, int limit) throws NetworkExceptionBase, ProjectNotFoundException {
		// Unlike getImpactedTests, no partition set is required here, and limit is passed to the
		// service call without any check in this class.
		return getServiceCall(IGetRelatedTestsServiceCall.class)
				.getRelatedTests(publicProjectId, baseline, end, limit);
	}

	@Override
	public ImmutableSet<String> getTestwiseCoveragePartitions(String publicProjectId, IdeCommit commit)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// Provides the partition names that getImpactedTests requires to be non-empty.
		return getServiceCall(IGetTestwiseCoveragePartitionsServiceCall.class)
				.getTestwiseCoveragePartitions(publicProjectId, commit);
	}

	@Override
	public IdeCheckDescription getCheckDescription(String publicProjectId, IdeFinding finding)
			throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException {
		return getServiceCall(IGetCheckDescriptionsServiceCall.class).getCheckDescription(publicProjectId, finding);
	}

	@Override
	public boolean flagFindingAsFalsePositive(String publicProjectId, String user, String findingId, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase, RationaleRequiredException {
		// Both flag methods share IFlagFindingServiceCall and pass every argument through
		// unchanged; any RationaleRequiredException comes from the service call, not from a check
		// here.
		return getServiceCall(IFlagFindingServiceCall.class).flagFindingAsFalsePositive(publicProjectId, user, findingId,
				timestamp, branchName, rationale);
	}

	@Override
	public boolean flagFindingAsTolerated(String publicProjectId, String user, String findingId, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase, RationaleRequiredException {
		return getServiceCall(IFlagFindingServiceCall.class).flagFindingAsTolerated(publicProjectId, user, findingId,
				timestamp, branchName, rationale);
	}

	@Override
	public List<String> calculateProjectMappings(String publicProjectId, List<String> paths, String branchName)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// Paths and branch go straight to the service call, and its list is returned as is.
		return getServiceCall(ICalculateProjectMappingsServiceCall.class)
				.calculateProjectMappings(publicProjectId, paths, branchName);
	}

	@Override
	public IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
			Map<CodePath, @Nullable String> uploadData, boolean reset)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The license is checked before the pre-commit service call is looked up, so an invalid
		// license is reported before any upload is sent.
		ensureValidLicense();
		return getServiceCall(IPreCommitServiceCall.class).requestPreCommit3Result(publicProjectId, branch, uploadData,
				reset);
	}

	@Override
	public IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token,
			Collection<CodePath> allUploadedPaths) throws NetworkExceptionBase, ProjectNotFoundException {
		// Polling repeats the license check every time, costing one extra request per poll unless
		// the test flag is set.
		ensureValidLicense();
		return getServiceCall(IPreCommitServiceCall.class).pollPreCommit3Result(publicProjectId, token, allUploadedPaths);
	}

	@Override
	public boolean clearPreCommitBranch(String publicProjectId, String branch) throws NetworkExceptionBase, ProjectNotFoundException {
		// Clearing the pre-commit branch is license-gated in the same way as requesting and
		// polling.
		ensureValidLicense();
		return getServiceCall(IPreCommitServiceCall.class).clearPreCommitBranch(publicProjectId, branch);
	}

	@Override
	public IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase {
		// Neither this nor hasValidLicense runs the license check, so both stay usable when the
		// pre-commit methods would throw LicenseExpiredException.
		return getServiceCall(IGetPreCommitServerLimitsServiceCall.class).getPreCommitServerLimits();
	}

	@Override
	public boolean hasValidLicense() throws NetworkExceptionBase {
		// Used by ensureValidLicense through its own service-call lookup. On a server whose
		// registry has no license implementation, every pre-commit method fails at this lookup
		// before reaching its own call.
		return getServiceCall(IHasValidLicenseServiceCall.class).hasValidLicense();
	}

	@Override
	public EResourceType getResourceType(String publicProjectId, @Nullable String branch, CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// Validates the branch before the resource-type request, unlike getFindings, which checks
		// afterwards and only on empty results. A null branch skips the check and is passed
		// through as null.
		if (branch != null && !getActiveBranches(publicProjectId).contains(branch)) {
			throw new BranchNotFoundException(branch);
		}
		return getServiceCall(IGetResourceTypeServiceCall.class).getResourceType(publicProjectId, branch, codePath);
	}

	private void ensureValidLicense() throws NetworkExceptionBase {
		// The server is asked on every pre-commit call with no caching, so a license change on the
		// server takes effect on the next call.
		if (!disableLicenseCheckForTesting && !hasValidLicense()) {
			throw new LicenseExpiredException(connectionDetails.getServerCredentials().getServerUrl(),
					"Pre-commit findings could not be retrieved due to an invalid license");
		}
	}

	@Override
	public void close() {
		// Stops the dispatcher's executor so it takes no new work; every registered service call
		// shares this same client.
		httpClient.dispatcher().executorService().shutdown();
		// Closes the connections the pool currently holds idle.
		httpClient.connectionPool().evictAll();
	}
}
