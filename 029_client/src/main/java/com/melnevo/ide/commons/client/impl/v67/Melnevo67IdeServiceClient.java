/*
 * Talks to a Melnevo server through its api/v6.7 REST endpoints. It turns IDE-level requests for
 * projects, branches, findings, check descriptions, false-positive and toleration flags, path
 * mappings, pre-commit analysis and resource types into Retrofit calls, and maps the returned DTOs
 * to IDE model objects. Every public operation goes through the base class's request method with
 * the private IRetrofit67MelnevoApi interface. The response is then handed to base-class helpers,
 * many of them given a ProjectNotFoundException or SAPSystemNotFoundException to use for HTTP 404.
 * The pre-commit operations pass through executeWithLicenseCheck, and getFindings and
 * getResourceType may make a second request for the active branches.
 */
package com.melnevo.ide.commons.client.impl.v67;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.LicenseExpiredException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClientBase;
import com.melnevo.ide.commons.client.impl.v67.dtos.BranchesInfo67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.FindingBlacklistInfo67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.FindingTypeDescription67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.FindingsWithCount67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.PreCommit3Result67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.PreCommitServerLimits67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.PreCommitUploadData67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.ProjectInfo67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.ProjectMapping67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.ServiceApiInfo67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.MelnevoVersion67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.Version67DtoConversionUtils;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.util.function.ICheckedSupplier;
import com.melnevo.ide.config.path.CodePath;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Service client implementation for Melnevo 6.7.0.
 */
public class Melnevo67IdeServiceClient extends MelnevoIdeServiceClientBase {

    /**
     * The API version this client speaks. getUsedApiVersion returns it, and it matches the v6.7
     * prefix in every endpoint path of the interface below.
     */
    public static final MelnevoVersion VERSION = new MelnevoVersion(6, 7, 0);

    protected static final String ACCEPT_APPLICATION_JSON = "Accept: application/json";
    protected static final String ACCEPT_TEXT_PLAIN = "Accept: text/plain";

    /**
     * Used with matches(), so the whole health text must fit the pattern. The leading and trailing
     * .* with DOTALL let either phrase sit anywhere, even across lines, and CASE_INSENSITIVE
     * accepts any casing. For example "Status:\nlicense ok\n" passes, and a warning that the
     * license will expire in less than some days still counts as valid, while any other text
     * fails.
     */
    private static final Pattern VALID_LICENSE_HEALTH_STATUS =
            Pattern.compile(".*(LICENSE OK|License Warning: License will expire in less than).*",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Used for test cases only */
    private final boolean disableLicenseCheckForTesting;

    /**
     * userAgents and keepAcceptHeader go to the base class unchanged;
     * disableLicenseCheckForTesting only affects executeWithLicenseCheck.
     */
    public Melnevo67IdeServiceClient(MelnevoConnectionDetails connectionDetails, ImmutableList<String> userAgents,
                                         boolean keepAcceptHeader, boolean disableLicenseCheckForTesting) {
        super(connectionDetails, userAgents, keepAcceptHeader);
        this.disableLicenseCheckForTesting = disableLicenseCheckForTesting;
    }

    @Override
    public MelnevoVersionRange getServerSupportedApiVersions() throws NetworkExceptionBase {
        // The version endpoint reports the lowest and highest API versions the server supports,
        // and each one is copied into one end of the MelnevoVersionRange.
        Response<ServiceApiInfo67Dto> response = request(IRetrofit67MelnevoApi.class,
                IRetrofit67MelnevoApi::getServiceApiInfo);

        if (!response.isSuccessful()) {
            throwExceptionForErrorCode(response, getServerUrl());
        }
        ServiceApiInfo67Dto serviceApiInfo = ensureResponseIsSuccessful(response);
        return new MelnevoVersionRange(
                convertVersion(serviceApiInfo.minApiVersion()),
                convertVersion(serviceApiInfo.maxApiVersion())
        );
    }

    /**
     * Copies major, minor and patch field by field, so a DTO for 6.7.0 becomes new
     * MelnevoVersion(6, 7, 0).
     */
    private static MelnevoVersion convertVersion(MelnevoVersion67Dto versionDto) {
        return new MelnevoVersion(versionDto.major(), versionDto.minor(), versionDto.patch());
    }

    @Override
    public MelnevoVersion getUsedApiVersion() {
        return VERSION;
    }

    /**
     * Executes the given service call, but fails with a {@link LicenseExpiredException} if the server has no valid
     * license (unless the license check is disabled for testing).
     */
    protected <R> Response<R> executeWithLicenseCheck(ICheckedSupplier<Response<R>, NetworkExceptionBase> serviceCall,
                                                      String licenseCheckInvalidLicenseErrorMessage) throws NetworkExceptionBase {
        // The license check runs before the supplier is invoked, so when the license is invalid
        // the wrapped request is never sent. Unless the testing flag is set, each guarded call
        // costs one extra health-check request.
        if (!disableLicenseCheckForTesting && !hasValidLicense()) {
            throw new LicenseExpiredException(getServerUrl(), licenseCheckInvalidLicenseErrorMessage);
        }
        return serviceCall.get();
    }

    @Override
    public Set<String> getProjects() throws NetworkExceptionBase {
        @SuppressWarnings("CodeBlock2Expr")
        Response<List<ProjectInfo67Dto>> response = request(IRetrofit67MelnevoApi.class,
                IRetrofit67MelnevoApi::getProjects);
        if (!response.isSuccessful()) {
            // A 404 is read as "no projects" and yields an empty set instead of an exception;
            // other error codes are passed to the base-class error mapping.
            if (response.code() == 404) {
                return Collections.emptySet();
            }
            throwExceptionForErrorCode(response, getServerUrl());
        }

        List<ProjectInfo67Dto> projectInfos = response.body();
        // An empty body also gives an empty set. Project ids are collected into a set, so
        // duplicate ids collapse into one entry.
        if (projectInfos == null) {
            return Collections.emptySet();
        }

        return projectInfos.stream().map(ProjectInfo67Dto::id).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getActiveBranches(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
        Response<BranchesInfo67Dto> response = request(IRetrofit67MelnevoApi.class,
                api -> api.getActiveBranches(publicProjectId));
        // A 404 becomes ProjectNotFoundException for the requested id. The live branch names are
        // copied into a new HashSet, so the caller gets a mutable set separate from the DTO's
        // collection.
        BranchesInfo67Dto branchesInfo = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(
                response,
                new ProjectNotFoundException(publicProjectId)
        ));
        return new HashSet<>(branchesInfo.liveBranches());
    }

    @Override
    public String getDefaultBranch(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
        Response<String> response = request(IRetrofit67MelnevoApi.class,
                api -> api.getDefaultBranch(publicProjectId));
        // The default branch arrives as plain text and is returned unchanged; a 404 maps to
        // ProjectNotFoundException.
        return ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
                new ProjectNotFoundException(publicProjectId)));
    }

    @Override
    public String resolveMelnevoIdToSapSystemID(String publicProjectId)
            throws NetworkExceptionBase, ProjectNotFoundException {
        // Plain-text answer for the given project id; a 404 maps to ProjectNotFoundException.
        Response<String> response = request(IRetrofit67MelnevoApi.class,
                api -> api.resolveMelnevoIdToSapSystemID(publicProjectId));
        return ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
                new ProjectNotFoundException(publicProjectId)));
    }

    @Override
    public String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase, SAPSystemNotFoundException {
        Response<String> response = request(IRetrofit67MelnevoApi.class,
                api -> api.synchronizeAbapProjects(sapSystemId));
        // Returns the server's plain-text answer to the update request; a 404 maps to
        // SAPSystemNotFoundException for the given system id.
        return ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
                new SAPSystemNotFoundException(sapSystemId)));
    }

    @Override
    public boolean isSynchronizingAbapProjects(String sapSystemId, String updateId) throws NetworkExceptionBase {
        // Unlike most methods here, no exception is supplied for 404, so every failure is left to
        // the plain base-class success check.
        Response<Boolean> response = request(IRetrofit67MelnevoApi.class,
                api -> api.isSynchronizingAbapProjects(sapSystemId, updateId));
        return ensureNotNull(ensureResponseIsSuccessful(response));
    }

    @Override
    public IdeFindingsWithCount getFindings(String publicProjectId, CodePath codePath, boolean caseInsensitivePath,
                                            IdeCommit commit, int maxFindings)
            throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
        // maxFindings is sent as the max query value, and the all flag is true only when it equals
        // Integer.MAX_VALUE. For example, passing 50 sends max=50 and all=false, while passing
        // Integer.MAX_VALUE sends all=true. The commit and path are rendered by the Uris helpers
        // into the t and uniform-path parameters.
        Response<FindingsWithCount67Dto> response = request(IRetrofit67MelnevoApi.class,
                api -> api.getFindings(
                        publicProjectId,
                        Uris.asCommitTimestamp(commit),
                        Uris.asUniformPath(codePath),
                        caseInsensitivePath,
                        maxFindings,
                        maxFindings == Integer.MAX_VALUE));
        FindingsWithCount67Dto findings = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
                new ProjectNotFoundException(publicProjectId)));
        IdeFindingsWithCount ideFindings = Version67DtoConversionUtils.convertToIdeFindingsWithCount(findings);
        Optional<String> branch = commit.getBranchName();
        // An empty result alone cannot tell a file without findings from a wrong branch, so only
        // then is a second request made for the project's live branches. If the commit names a
        // branch that is not among them, BranchNotFoundException is thrown. Non-empty results and
        // commits without a branch name skip this extra request.
        if (branch.isPresent() && ideFindings.findings.isEmpty() && !getActiveBranches(publicProjectId).contains(branch.get())) {
            throw new BranchNotFoundException(branch.get());
        }
        return ideFindings;
    }

    @Override
    public IdeCheckDescription getCheckDescription(String publicProjectId, IdeFinding finding)
            throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException {
        // Asks for the description of just this finding's type id, sent as a one-element list in
        // the request body.
        Response<FindingTypeDescription67Dto[]> response =
                request(IRetrofit67MelnevoApi.class,
                        api -> api.getCheckDescriptions(publicProjectId,
                                Collections.singletonList(finding.getTypeId())));
        FindingTypeDescription67Dto[] descriptions = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
                new ProjectNotFoundException(publicProjectId)));

        // An empty array means the server returned no description for the type. Otherwise only the
        // first element is used, and the server URL is attached to the result.
        if (descriptions.length == 0) {
            throw new CheckDescriptionNotFoundException(finding.getTypeId());
        }

        return new IdeCheckDescription(
                descriptions[0].checkName(),
                descriptions[0].description(),
                this.getServerUrl()
        );
    }

    @Override
    public boolean flagFindingAsFalsePositive(String publicProjectId, String user, String findingId, long timestamp, String branchName, String rationale)
            throws NetworkExceptionBase {
        // The blacklist entry carries the finding id, timestamp, user and rationale, typed
        // FALSE_POSITIVE. It is applied at the head of the named branch with the operation "add".
        FindingBlacklistInfo67Dto blacklistInfo = new FindingBlacklistInfo67Dto(findingId, timestamp, user, rationale,
                FindingBlacklistInfo67Dto.EFindingBlacklistType.FALSE_POSITIVE
        );
        String commit = Uris.asCommitTimestamp(IdeCommit.head(branchName));
        Response<Void> response = request(IRetrofit67MelnevoApi.class,
                api -> api.flagFindingAsFalsePositive(
                        publicProjectId, commit,
                        "add",
                        blacklistInfo
                ));
        // Returns false when the server answers 404 and true on success; other error codes are
        // passed to the base-class error mapping.
        if (!response.isSuccessful()) {
            if (response.code() == 404) {
                return false;
            }
            throwExceptionForErrorCode(response, getServerUrl());
        }

        return true;
    }

    @Override
    public boolean flagFindingAsTolerated(String publicProjectId, String user, String findingId, long timestamp, String branchName, String rationale)
            throws NetworkExceptionBase {
        // Same flow as flagFindingAsFalsePositive, but the entry is typed TOLERATION and sent to
        // the tolerated endpoint.
        FindingBlacklistInfo67Dto blacklistInfo = new FindingBlacklistInfo67Dto(findingId, timestamp, user, rationale,
                FindingBlacklistInfo67Dto.EFindingBlacklistType.TOLERATION
        );
        String commit = Uris.asCommitTimestamp(IdeCommit.head(branchName));
        Response<Void> response = request(IRetrofit67MelnevoApi.class,
                api -> api.flagFindingAsTolerated(
                        publicProjectId, commit,
                        "add",
                        blacklistInfo
                ));
        if (!response.isSuccessful()) {
            if (response.code() == 404) {
                return false;
            }

            throwExceptionForErrorCode(response, getServerUrl());
        }

        return true;
    }

    @Override
    public List<String> calculateProjectMappings(String publicProjectId, List<String> paths, String branchName)
            throws NetworkExceptionBase, ProjectNotFoundException {
        // The paths travel in the request body and the branch as a query parameter. From each
        // returned mapping only its full file path is kept, in the order the server returned them.
        Response<ProjectMapping67Dto[]> response = request(IRetrofit67MelnevoApi.class,
                api -> api.calculateProjectMappings(publicProjectId, branchName, paths));
        ProjectMapping67Dto[] projectMappings = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
                new ProjectNotFoundException(publicProjectId)));
        return Arrays.stream(projectMappings).map(ProjectMapping67Dto::fullFilePath).collect(Collectors.toList());
    }

    @Override
    public IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch, Map<CodePath, String> uploadData)
            throws NetworkExceptionBase, ProjectNotFoundException {
        // The request is wrapped in a supplier so that executeWithLicenseCheck can skip it
        // entirely when the license check fails.
        ICheckedSupplier<Response<PreCommit3Result67Dto>, NetworkExceptionBase> requestPreCommit3Result =
                () -> request(IRetrofit67MelnevoApi.class,
                        api -> api.requestPreCommit3Result(
                                publicProjectId,
                                branch,
                                new PreCommitUploadData67Dto(uploadData)));
        Response<PreCommit3Result67Dto> response = executeWithLicenseCheck(requestPreCommit3Result,
                "Pre-commit findings could not be retrieved due to an invalid license");
        PreCommit3Result67Dto result = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
                new ProjectNotFoundException(publicProjectId)));
        // The keys of uploadData, the paths sent in this request, are handed to the conversion
        // together with the result.
        return Version67DtoConversionUtils.convertPreCommitResultDto(result, uploadData.keySet());
    }

    @Override
    public IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token, Collection<CodePath> allUploadedPaths)
            throws NetworkExceptionBase, ProjectNotFoundException {
        // Polling sends no upload data, so the caller must supply all uploaded paths for the
        // conversion; the token goes into the URL path.
        ICheckedSupplier<Response<PreCommit3Result67Dto>, NetworkExceptionBase> pollPreCommit3Result =
                () -> request(IRetrofit67MelnevoApi.class, api -> api.pollPreCommit3Result(
                        publicProjectId,
                        token));
        Response<PreCommit3Result67Dto> response = executeWithLicenseCheck(pollPreCommit3Result,
                "Pre-commit findings could not be retrieved due to an invalid license");
        return Version67DtoConversionUtils.convertPreCommitResultDto(ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
                        new ProjectNotFoundException(publicProjectId))), allUploadedPaths);
    }

    @Override
    public boolean clearPreCommitBranch(String publicProjectId, String commit, String branch)
            throws NetworkExceptionBase, ProjectNotFoundException {
        ICheckedSupplier<Response<Void>, NetworkExceptionBase> clearPreCommit3Branch =
                () -> request(IRetrofit67MelnevoApi.class, // NOPMD(reference leaks from lambda)
                        api -> api.clearPreCommitBranch(publicProjectId, commit, branch));
        Response<Void> response = executeWithLicenseCheck(clearPreCommit3Branch,
                "Pre-commit findings could not be retrieved due to an invalid license");
        // Unlike the other methods, failure codes other than 404 do not go to the error mapping
        // here and simply return false. A 404 raises ProjectNotFoundException.
        if(response.isSuccessful()) {
            return true;
        } else if (response.code() == 404){
            throw new ProjectNotFoundException(publicProjectId);
        }
        return false;
    }

    @Override
    public IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase {
        Response<PreCommitServerLimits67Dto> response =
                request(IRetrofit67MelnevoApi.class,
                        IRetrofit67MelnevoApi::getPreCommitServerLimits);
        // Maps the file-count limit and the byte-size limit one to one. This call is not guarded
        // by the license check.
        PreCommitServerLimits67Dto dto = ensureResponseIsSuccessful(response);
        return new IdePreCommitServerLimits(dto.fileCountLimit(), dto.fileSizeLimitInBytes());
    }

    @Override
    public boolean hasValidLicense() throws NetworkExceptionBase {
        // The health status is fetched as plain text and must match VALID_LICENSE_HEALTH_STATUS as
        // a whole for the license to count as valid.
        Response<String> response = request(IRetrofit67MelnevoApi.class, IRetrofit67MelnevoApi::getHealthStatus);
        String healthStatus = ensureNotNull(ensureResponseIsSuccessful(response));
        return VALID_LICENSE_HEALTH_STATUS.matcher(healthStatus).matches();
    }

    @Override
    public EResourceType getResourceType(String publicProjectId, @Nullable String branch, CodePath codePath) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
        // A non-null branch is first checked against the live branches, which costs one extra
        // request, so an unknown branch raises BranchNotFoundException before the resource-type
        // call. A null branch skips the check and is passed straight to IdeCommit.head.
        if (branch != null) {
            if (!getActiveBranches(publicProjectId).contains(branch)) {
                throw new BranchNotFoundException(branch);
            }
        }
        String commit = Uris.asCommitTimestamp(IdeCommit.head(branch));
        Response<String> response = request(IRetrofit67MelnevoApi.class,
                api -> api.getResourceType(publicProjectId, commit, codePath));
        String serverResourceType = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
                new ProjectNotFoundException(publicProjectId)));
        return convertResourceTypeDto(serverResourceType);
    }

    private static EResourceType convertResourceTypeDto(String serverResourceType) {
        // Maps the server's names: FILE to FILE, CONTAINER to FOLDER and UNKNOWN to UNKNOWN. Any
        // other string, including one that differs only in case, throws IllegalArgumentException
        // carrying that string.
        switch(serverResourceType) {
            case "FILE":
                return EResourceType.FILE;
            case "CONTAINER":
                return EResourceType.FOLDER;
            case "UNKNOWN":
                return EResourceType.UNKNOWN;
            default:
                throw new IllegalArgumentException(serverResourceType);
        }
    }

    private interface IRetrofit67MelnevoApi {

        /** Returns the version information of Melnevo. */
        @GET("api/v6.7/version")
        @Headers(ACCEPT_APPLICATION_JSON)
        Call<ServiceApiInfo67Dto> getServiceApiInfo();

        /** Returns a list of all projects configured in Melnevo. */
        @GET("api/v6.7/projects")
        @Headers(ACCEPT_APPLICATION_JSON)
        Call<List<ProjectInfo67Dto>> getProjects();

        /** Returns all live branches of the given project. */
        @GET("api/v6.7/projects/{projectId}/branches")
        @Headers(ACCEPT_APPLICATION_JSON)
        Call<BranchesInfo67Dto> getActiveBranches(@Path("projectId") String projectId);

        /**
         * Answers the default branch name as plain text.
         */
        @GET("api/v6.7/projects/{projectId}/default-branch")
        @Headers(ACCEPT_TEXT_PLAIN)
        Call<String> getDefaultBranch(@Path("projectId") String projectId);

        @GET("api/v6.7/sap-system-id-by-project/{publicProjectId}")
        @Headers(ACCEPT_TEXT_PLAIN)
        Call<String> resolveMelnevoIdToSapSystemID(@Path("publicProjectId") String publicProjectId);

        /**
         * POST without a request body; the answer is read as plain text.
         */
        @POST("api/v6.7/sap-sysid-projects/{sapSystemId}/update")
        @Headers(ACCEPT_TEXT_PLAIN)
        Call<String> synchronizeAbapProjects(@Path("sapSystemId") String sapSystemId);

        /**
         * Both path segments come from the arguments, and the plain-text answer is read as a
         * Boolean.
         */
        @GET("api/v6.7/sap-sysid-projects/{sapSystemId}/is-updating/{updateId}")
        @Headers(ACCEPT_TEXT_PLAIN)
        Call<Boolean> isSynchronizingAbapProjects(@Path("sapSystemId") String sapSystemId,
                                                  @Path("updateId") String updateId);

        /**
         * The t, uniform-path, case-insensitive-path, max and all parameters carry the values
         * built in getFindings.
         */
        @GET("api/v6.7/projects/{publicProjectId}/findings/list/with-count")
        @Headers(ACCEPT_APPLICATION_JSON)
        Call<FindingsWithCount67Dto> getFindings(@Path("publicProjectId") String publicProjectId,
                                              @Query("t") String commitTimestamp,
                                              @Query("uniform-path") String uniformPath,
                                              @Query("case-insensitive-path") boolean caseInsensitivePath,
                                              @Query("max") int maxFindings, @Query("all") boolean all);

        /**
         * POST rather than GET because the type ids travel in the request body.
         */
        @POST("api/v6.7/projects/{projectId}/finding-type-descriptors")
        @Headers(ACCEPT_APPLICATION_JSON)
        Call<FindingTypeDescription67Dto[]> getCheckDescriptions(@Path("projectId") String projectId,
                                                                 @Body List<String> typeIds);

        /**
         * PUT without an Accept header. The body is read as Void, so only the status code matters
         * to the caller.
         */
        @PUT("api/v6.7/projects/{publicProjectId}/findings/false-positive")
        Call<Void> flagFindingAsFalsePositive(@Path("publicProjectId") String publicProjectId,
                                                @Query("t") String commitTimestamp, @Query("operation") String operation,
                                                @Body FindingBlacklistInfo67Dto blacklistInfo);

        /**
         * Same shape as the false-positive endpoint; only the path differs.
         */
        @PUT("api/v6.7/projects/{publicProjectId}/findings/tolerated")
        Call<Void> flagFindingAsTolerated(@Path("publicProjectId") String publicProjectId,
                                            @Query("t") String commitTimestamp, @Query("operation") String operation,
                                            @Body FindingBlacklistInfo67Dto blacklistInfo);

        @POST("api/v6.7/projects/{publicProjectId}/auto-prefix-mappings")
        @Headers(ACCEPT_APPLICATION_JSON)
        Call<ProjectMapping67Dto[]> calculateProjectMappings(@Path("publicProjectId") String publicProjectId,
                                                           @Query("branch") String branch,
                                                           @Body List<String> paths);

        /**
         * PUT with the upload data as the body and the branch as a query parameter.
         */
        @PUT("api/v6.7/projects/{publicProjectId}/pre-commit3")
        @Headers(ACCEPT_APPLICATION_JSON)
        Call<PreCommit3Result67Dto> requestPreCommit3Result(@Path("publicProjectId") String publicProjectId,
                                                    @Query("branch") String branch,
                                                    @Body PreCommitUploadData67Dto uploadData);

        /**
         * GET addressed by the project and the token, both taken from path segments.
         */
        @GET("api/v6.7/projects/{publicProjectId}/pre-commit3/{token}")
        @Headers(ACCEPT_APPLICATION_JSON)
        Call<PreCommit3Result67Dto> pollPreCommit3Result(@Path("publicProjectId") String publicProjectId,
                                                 @Path("token") String token);

        /**
         * DELETE that names the pre-commit state by its commit and branch query parameters; no
         * response body is read.
         */
        @DELETE("api/v6.7/projects/{publicProjectId}/pre-commit3")
        Call<Void> clearPreCommitBranch(@Path("publicProjectId") String publicProjectId,
                                             @Query("commit") String commit, @Query("branch") String branch);

        /**
         * Takes no parameters; the answer holds the file-count and file-size limits.
         */
        @GET("api/v6.7/pre-commit/server-limits")
        @Headers(ACCEPT_APPLICATION_JSON)
        Call<PreCommitServerLimits67Dto> getPreCommitServerLimits();

        /**
         * Plain-text health status, which hasValidLicense matches against
         * VALID_LICENSE_HEALTH_STATUS.
         */
        @GET("api/v6.7/health-check")
        @Headers(ACCEPT_TEXT_PLAIN)
        Call<String> getHealthStatus();

        /**
         * Answers one of the type names that convertResourceTypeDto maps. The CodePath object
         * itself is given as the uniform-path query value.
         */
        @GET("api/v6.7/projects/{project}/resource-type")
        @Headers(ACCEPT_TEXT_PLAIN)
        Call<String> getResourceType(@Path("project") String projectId,
                                     @Query("t") String commitTimestamp,
                                     @Query("uniform-path") CodePath codePath);
    }
}
