/*
 * Asks the server which API versions it supports and returns them as a range from minimum to
 * maximum. suppliers offers one implementation, keyed by version 6.7. It GETs the version
 * endpoint, parses the JSON into a DTO and converts both bounds.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.dto.ServiceApiInfo58Dto;
import com.melnevo.ide.commons.client.impl.dto.MelnevoVersion10Dto;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public sealed interface IGetServerSupportedApiVersionsServiceCall extends IServiceCall permits IGetServerSupportedApiVersionsServiceCall.V67 {

    MelnevoVersionRange getServerSupportedApiVersions() throws NetworkExceptionBase;

    public static Map<MelnevoVersion, Supplier<IGetServerSupportedApiVersionsServiceCall>> suppliers(OkHttpClient httpClient, URI serverUri) {
        return Map.of(//
                new MelnevoVersion(6, 7), () -> new V67(httpClient, serverUri));
    }

    public final class V67 extends OkHttpServiceCallBase implements IGetServerSupportedApiVersionsServiceCall {

        private V67(OkHttpClient httpClient, URI serverUrl) {
            super(httpClient, serverUrl);
        }

        @Override
        public MelnevoVersionRange getServerSupportedApiVersions() throws NetworkExceptionBase {
            HttpUrl url = api("v6.7").addPathSegments("version").build();
            Request request = httpGetRequest(url, APPLICATION_JSON).build();

            // No status is passed to execute here, unlike the calls in this package that handle a
            // 404 themselves.
            try (Response response = execute(request)) {
                ServiceApiInfo58Dto dto = parseJsonResponse(response, ServiceApiInfo58Dto.class);

                // Both bounds go through convertVersionDto, so the range keeps major, minor and
                // patch; for example, a DTO maximum of 10.2.1 becomes version 10.2.1.
                return new MelnevoVersionRange(convertVersionDto(dto.minApiVersion()),
                        convertVersionDto(dto.maxApiVersion()));
            }
        }

        /**
         * Copies the three fields one to one; a null versionDto throws NullPointerException on the
         * first accessor call.
         */
        private static MelnevoVersion convertVersionDto(MelnevoVersion10Dto versionDto) {
            return new MelnevoVersion(versionDto.major(), versionDto.minor(), versionDto.patch());
        }
    }
}
