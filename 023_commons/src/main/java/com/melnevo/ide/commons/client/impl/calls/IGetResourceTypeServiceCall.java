/*
 * Asks the server whether a path in a project is a file or a folder, judged at the head commit of
 * a branch. suppliers maps an API version key to a factory for the single implementation. That
 * implementation sends a plain-text GET, maps a 404 to ProjectNotFoundException and converts the
 * returned keyword into a resource type.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.checkerframework.checker.nullness.qual.Nullable;

public sealed interface IGetResourceTypeServiceCall extends IServiceCall permits IGetResourceTypeServiceCall.V67 {

    /**
     * branch may be null; the shown implementation hands it straight to IdeCommit.head to build
     * the timestamp parameter.
     */
    EResourceType getResourceType(String publicProjectId, @Nullable String branch, CodePath filePath)
            throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

    static Map<MelnevoVersion, Supplier<IGetResourceTypeServiceCall>> suppliers(OkHttpClient httpClient, URI serverUrl) {
        return Map.of(//
                new MelnevoVersion(6, 7), () -> new V67(httpClient, serverUrl));
    }

    final class V67 extends OkHttpServiceCallBase implements IGetResourceTypeServiceCall {

        private V67(OkHttpClient httpClient, URI serverUrl) {
            super(httpClient, serverUrl);
        }

        @Override
        public EResourceType getResourceType(String publicProjectId, @Nullable String branch, CodePath filePath)
                throws NetworkExceptionBase, ProjectNotFoundException {
            // The t parameter is built from the head commit of branch, and the path is converted
            // with Uris.asUniformPath before it is sent as uniform-path.
            HttpUrl url = api("v6.7").addPathSegments("projects").addPathSegment(publicProjectId)
                    .addPathSegments("resource-type").addQueryParameter("t", Uris.asCommitTimestamp(IdeCommit.head(branch)))
                    .addQueryParameter("uniform-path", Uris.asUniformPath(filePath)).build();
            Request request = httpGetRequest(url, TEXT_PLAIN).build();

            // The 404 status is handed to execute and checked right after, and the response is
            // closed whether the call throws or returns.
            try (Response response = execute(request, 404)) {
                if (response.code() == 404) {
                    throw new ProjectNotFoundException(publicProjectId);
                } else {
                    String resourceTypeDto = parsePlainTextResponse(response);
                    return convertResourceTypeDto(resourceTypeDto);
                }
            }
        }

        /**
         * Maps the server keyword to the enum by exact, case-sensitive match: FILE gives FILE,
         * CONTAINER gives FOLDER, and anything else, such as "file", gives UNKNOWN rather than an
         * error.
         */
        private static EResourceType convertResourceTypeDto(String resourceTypeDto) {
            return switch (resourceTypeDto) {
                case "FILE" -> EResourceType.FILE;
                case "CONTAINER" -> EResourceType.FOLDER;
                default -> EResourceType.UNKNOWN;
            };
        }
    }
}
