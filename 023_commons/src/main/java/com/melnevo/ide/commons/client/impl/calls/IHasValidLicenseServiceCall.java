/*
 * Decides whether the server's license is usable by reading its plain-text health-check report and
 * matching it against a pattern of accepted phrases.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Verifies whether the Melnevo server has a valid license.
 */
public sealed interface IHasValidLicenseServiceCall extends IServiceCall permits IHasValidLicenseServiceCall.V67 {

    boolean hasValidLicense() throws NetworkExceptionBase;

    static Map<MelnevoVersion, Supplier<IHasValidLicenseServiceCall>> suppliers(OkHttpClient httpClient, URI serverUrl) {
        return Map.of(//
                new MelnevoVersion(6, 7), () -> new V67(httpClient, serverUrl));
    }

    final class V67 extends OkHttpServiceCallBase implements IHasValidLicenseServiceCall {

        /**
         * DOTALL lets the leading and trailing .* cross line breaks, and CASE_INSENSITIVE ignores
         * case, so a multi-line report containing "license ok" anywhere matches; an
         * upcoming-expiry warning also counts as valid.
         */
        private static final Pattern VALID_LICENSE_HEALTH_STATUS = Pattern
                .compile(".*(LICENSE OK|License Warning: License will expire in less than).*",
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        private V67(OkHttpClient httpClient, URI serverUrl) {
            super(httpClient, serverUrl);
        }

        @Override
        public boolean hasValidLicense() throws NetworkExceptionBase {
            HttpUrl url = api("v6.7").addPathSegments("health-check").build();
            Request request = httpGetRequest(url, TEXT_PLAIN).build();

            try (Response response = execute(request)) {
                String healthCheckResult = parsePlainTextResponse(response);
                // matches() must cover the whole text, which the surrounding .* allows; a report
                // containing neither phrase yields false.
                return VALID_LICENSE_HEALTH_STATUS.matcher(healthCheckResult).matches();
            }
        }
    }
}
