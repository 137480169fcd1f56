/*
 * Sends requests to a Melnevo server through Retrofit and turns transport failures and HTTP error
 * responses into the client exception hierarchy. The constructor first checks that the subclass's
 * API version lies in the server's supported range, then stores the top of that range as the
 * server version. Subclasses call request with an API interface class and a function that builds
 * the call. They then pass the returned Response to one of the ensure methods, which return the
 * body on success or throw. Transport errors raised by RestClientUtils are sorted into proxy host,
 * proxy port, proxy authentication and general unreachability cases, and error codes are mapped in
 * throwExceptionForErrorCode.
 */
package com.melnevo.ide.commons.client.impl;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.client.exceptions.ApiExceptionBase;
import com.melnevo.ide.commons.client.exceptions.AuthenticationFailedException;
import com.melnevo.ide.commons.client.exceptions.HttpException;
import com.melnevo.ide.commons.client.exceptions.InvalidMelnevoResponseException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotConfiguredCorrectlyException;
import com.melnevo.ide.commons.client.exceptions.ProxyAuthenticationFailureException;
import com.melnevo.ide.commons.client.exceptions.ProxyHostUnreachableException;
import com.melnevo.ide.commons.client.exceptions.ProxyPortUnreachableException;
import com.melnevo.ide.commons.client.exceptions.MelnevoApiVersionMismatchException;
import com.melnevo.ide.commons.client.exceptions.MelnevoUnreachableException;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public abstract class MelnevoIdeServiceClientBase implements IIdeServiceClient {

    private final MelnevoConnectionDetails connectionDetails;

    private final ImmutableList<String> userAgents;

    private final MelnevoVersion serverVersion;


    protected MelnevoIdeServiceClientBase(MelnevoConnectionDetails connectionDetails,
                                            ImmutableList<String> userAgents,
                                            MelnevoVersionRange serverSupportedApiVersions)
            throws NetworkExceptionBase {
        // The highest API version supported by the server is used as the server version
        MelnevoVersion serverVersion = serverSupportedApiVersions.maxInclusive;
        // The version check runs before any field is assigned, so a mismatch aborts construction
        // and no client instance exists for an incompatible server.
        if (!serverSupportedApiVersions.isInRange(getUsedApiVersion())) {
            // The exception reports the range's upper bound as the server version, next to the
            // subclass's own API version.
            throw new MelnevoApiVersionMismatchException(connectionDetails.getServerCredentials().getServerUrl(), serverVersion,
                    getUsedApiVersion());
        }

        this.connectionDetails = Objects.requireNonNull(connectionDetails);
        this.userAgents = Objects.requireNonNull(userAgents);
        this.serverVersion = Objects.requireNonNull(serverVersion);
    }

    protected abstract MelnevoVersion getUsedApiVersion();

    @Override
    public MelnevoVersion getServerVersion() {
        return serverVersion;
    }

    protected final URI getServerUrl() {
        return connectionDetails.getServerCredentials().getServerUrl();
    }

    /**
     * Instance entry point for subclasses; it passes the stored server version, so the Accept
     * header handling in RestClientUtils follows the version found at construction.
     */
    protected final <A, R> Response<R> request(Class<A> apiClass, Function<A, Call<R>> serviceCall)
            throws NetworkExceptionBase {
        return requestForServerWithUnknownVersion(connectionDetails, serverVersion, userAgents, apiClass,
                serviceCall);
    }

    /**
     * Static variant for callers that have no constructed client yet. A null server version is
     * treated by RestClientUtils like an old server, so the Accept header is stripped.
     */
    protected static <A, R> Response<R> requestForServerWithUnknownVersion(
                                                                           MelnevoConnectionDetails connectionDetails, @Nullable MelnevoVersion serverVersion,
                                                                           ImmutableList<String> userAgents, Class<A> apiClass,
                                                                           Function<A, Call<R>> serviceCall) throws NetworkExceptionBase {
        return request(connectionDetails, serverVersion, userAgents, apiClass, serviceCall);
    }

    private static <A, R> Response<R> request(MelnevoConnectionDetails connectionDetails,
                                              @Nullable MelnevoVersion serverVersion,
                                              ImmutableList<String> userAgents, Class<A> apiClass,
                                              Function<A, Call<R>> serviceCall) throws NetworkExceptionBase {
        // No client is cached: every request rebuilds the OkHttp and Retrofit clients, including
        // trust store, interceptors and proxy, from the connection details.
        Retrofit client = RestClientUtils.createRetrofitClient(connectionDetails, serverVersion, userAgents);
        try {
            // UnknownHostException and ConnectException are subclasses of IOException, so their
            // catch blocks must precede the general IOException block or they would never be
            // reached.
            return RestClientUtils.request(client, apiClass, serviceCall);
        } catch (UnknownHostException e) {
            // Connection to proxy or Melnevo server failed with unknown host
            if (connectionDetails.getProxyCredentials().isPresent() && connectionDetails.getProxyCredentials().get()
                    .getProxyServerUrl().getHost().equals(e.getMessage())) {
                // Reached only when a proxy is configured and the exception message equals the
                // proxy URL's host exactly. Any other unknown host is blamed on the Melnevo
                // server's base URL below.
                URI proxyServerUrl = connectionDetails.getProxyCredentials().get().getProxyServerUrl();
                throw new ProxyHostUnreachableException(proxyServerUrl, e);
            }
            throw new MelnevoUnreachableException(client.baseUrl().uri(), e);
        } catch (ConnectException e) {
            // Connection to proxy or Melnevo server failed, e.g. because nothing listens on the given port.
            if (connectionDetails.getProxyCredentials().isPresent() && e.getMessage() != null &&
                    e.getMessage().startsWith("Failed to connect to") &&
                    e.getMessage().endsWith(":" + connectionDetails.getProxyCredentials().get().getProxyServerUrl().getPort())) {
                // Matches a message that starts with "Failed to connect to" and ends with the
                // proxy's port. For example, with a proxy on port 3128, a message ending in
                // ":3128" selects this branch.
                URI proxyServerUrl = connectionDetails.getProxyCredentials().get().getProxyServerUrl();
                throw new ProxyPortUnreachableException(proxyServerUrl, e);
            }
            throw new MelnevoUnreachableException(client.baseUrl().uri(), e);
        } catch (IOException e) {
            // This exact message is compared because setProxyAuthenticationHeader in
            // RestClientUtils gives up on a rejected header, and the resulting failure is reported
            // as an IOException with this text.
            if (connectionDetails.getProxyCredentials().isPresent()
                    && "Failed to authenticate with proxy".equals(e.getMessage())) {
                URI proxyServerUrl = connectionDetails.getProxyCredentials().get().getProxyServerUrl();
                throw new ProxyAuthenticationFailureException(proxyServerUrl, e);
            }
            // Any other I/O failure, including timeouts, is reported as the server being
            // unreachable at the Retrofit base URL.
            throw new MelnevoUnreachableException(client.baseUrl().uri(), e);
        }
    }

    /** Returns the given object. If it is null, throws an {@link InvalidMelnevoResponseException}. */
    protected static <T> T ensureNotNull(T object) throws NetworkExceptionBase {
        // Meant for response bodies, which Retrofit can leave null even on success, for example
        // for an empty body.
        if (object == null) {
            throw new InvalidMelnevoResponseException("Body of Melnevo server's response was null");
        }
        return object;
    }

    /** Ensures that the given {@link Response} is a success. If not, throws the appropriate exception. */
    protected static <T> T ensureResponseIsSuccessful(Response<T> response, URI server)
            throws NetworkExceptionBase {
        // throwExceptionForErrorCode throws on every branch, so the return below is reached only
        // for successful responses. The returned body may still be null, so callers can pass it
        // through ensureNotNull.
        if (!response.isSuccessful()) {
            throwExceptionForErrorCode(response, server);
        }
        return response.body();
    }

    /** Ensures that the given {@link Response} is a success. If not, throws the appropriate exception. */
    protected <T> T ensureResponseIsSuccessful(Response<T> response)
            throws NetworkExceptionBase {
        // Same as the static overload, but the server URL in any thrown exception comes from this
        // client's connection details.
        if (!response.isSuccessful()) {
            throwExceptionForErrorCode(response, getServerUrl());
        }
        return response.body();
    }

    /**
     * Ensures that the given {@link Response} is a success. If the response code is 404, throws the given
     * correspondingException
     */
    protected <T, E extends ApiExceptionBase> T ensureResponseIsSuccessfulWithGivenExceptionFor404(
            Response<T> response, E correspondingException) throws NetworkExceptionBase, E {
        if (!response.isSuccessful()) {
            // The 404 check comes before the general mapping, so the caller's exception takes the
            // place of the HttpException that a 404 would otherwise produce.
            if (response.code() == 404) {
                throw correspondingException;
            }
            throwExceptionForErrorCode(response, getServerUrl());
        }
        return response.body();
    }

    protected static <T> void throwExceptionForErrorCode(Response<T> response, URI server)
            throws NetworkExceptionBase {
        // Both 401 and 403 become AuthenticationFailedException, and 500 becomes
        // ProjectNotConfiguredCorrectlyException. Every other code, such as 404 or 502, becomes an
        // HttpException carrying the request URI, the status message, the code and the error body
        // text, which may be null.
        switch (response.code()) {
            case HTTP_UNAUTHORIZED:
            case HTTP_FORBIDDEN:
                throw new AuthenticationFailedException(server, response.code());
            case HTTP_INTERNAL_ERROR:
                throw new ProjectNotConfiguredCorrectlyException(server);
            default:
                throw new HttpException(RestClientUtils.getRequestUri(response), response.message(),
                        response.code(), RestClientUtils.getErrorBodyAsString(response));
        }
    }
}
