/*
 * Builds Retrofit clients on top of OkHttp from Melnevo connection details and runs service calls
 * synchronously. createRetrofitClient sets up the TLS trust store, then adds interceptors that set
 * basic auth and User-Agent and, for old or unknown servers, strip the Accept header. It then
 * applies fixed timeouts and an optional HTTP proxy with its authenticator. request turns an API
 * interface into a Retrofit proxy, applies the caller's function and executes the call on the
 * calling thread. The remaining helpers read data from error responses and poll an operation until
 * it yields a value or time runs out.
 */
package com.melnevo.ide.commons.client.impl;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.IServiceCallOperation;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.servers.ProxyCredentials;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.util.JsonUtils;
import com.melnevo.ide.commons.util.net.UriUtils;
import com.melnevo.ide.commons.util.net.ssl.AcceptAllX509TrustManager;
import com.melnevo.ide.commons.util.net.ssl.RejectAllX509TrustManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RestClientUtils {

    private static final Logger LOGGER = LogManager.getLogger(RestClientUtils.class);

    /**
     * The same ten seconds is used for the connect, read, write and whole-call timeouts.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);
    private static final String TRUST_STORE_SSL_CONTEXT_PROTOCOL = "TLSv1.2";
    /** The minimal Melnevo version that supports sending an Accept header with every request. */
    private static final MelnevoVersion MINIMAL_MELNEVO_VERSION_SUPPORTING_ACCEPT_HEADER = new MelnevoVersion(2025, 5, 0);

    /**
     * Non-2xx responses come back as a Response rather than an exception. Only transport failures
     * surface as IOException, which MelnevoIdeServiceClientBase then classifies.
     */
    public static <A, R> Response<R> request(Retrofit client, Class<A> apiClass, Function<A, Call<R>> serviceCall)
            throws NetworkExceptionBase, IOException {
        A api = client.create(apiClass);
        Call<R> call = serviceCall.apply(api);
        return call.execute();
    }

    /** Returns the URI used for the request which produced the given response. */
    public static <T> URI getRequestUri(Response<T> response) {
        return response.raw().request().url().uri();
    }

    /**
     * Returns the body string of the given error response or null if it is empty.
     *
     * @throws IllegalArgumentException
     *             if the response was successful (as then {@link Response#errorBody()} returns null and this method cannot be
     *             used).
     */
    public static <T> @Nullable String getErrorBodyAsString(Response<T> response) {
        // The check has to come first because errorBody() is only non-null for unsuccessful
        // responses.
        Preconditions.checkArgument(!response.isSuccessful(),
                "Error body can only be accessed if the response was not successful.");
        // try-with-resources closes the body after it is read, which releases the underlying
        // connection. A read failure is logged and yields null rather than an exception.
        try (ResponseBody errorBody = response.errorBody()) {
            if (errorBody == null) {
                return null;
            }
            return errorBody.string();
        } catch (IOException e) {
            LOGGER.error("Could not read body from error response", e);
            return null;
        }
    }

    /**
     * Repeatedly performs an API request at the given interval until the request returns a non-empty optional or the given
     * maximum time to wait has been exceeded.
     */
    public static <T> Optional<T> pollRepeatedly(IServiceCallOperation<Optional<T>> operation, long pollingInterval,
            TimeUnit pollingIntervalUnit, long maxWaiting, TimeUnit maxWaitingUnit) throws NetworkExceptionBase,
            InterruptedException {
        // The clock starts before the first sleep, so the waiting time includes the first
        // interval.
        long startTimeMillis = System.currentTimeMillis();
        long pollingIntervalMillis = pollingIntervalUnit.toMillis(pollingInterval);
        long maxWaitingMillis = maxWaitingUnit.toMillis(maxWaiting);

        Optional<T> result;
        do {
            // Sleeping comes before each attempt, so even the first call is delayed. With a 1 s
            // interval and a 3 s limit, calls happen at about 1, 2, 3 and 4 s. The loop stops
            // after the fourth call because 4 s exceeds 3 s. With a zero limit, exactly one call
            // is made after one sleep.
            Thread.sleep(pollingIntervalMillis);
            result = operation.perform();
        } while (result.isEmpty() && System.currentTimeMillis() - startTimeMillis <= maxWaitingMillis);
        return result;
    }

    /** Creates a Retrofit client that conforms to the given details */
    public static Retrofit createRetrofitClient(MelnevoConnectionDetails connectionDetails,
            @Nullable MelnevoVersion serverVersion, List<String> userAgents) {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

        // Checked security and I/O exceptions from the trust store setup are wrapped in
        // IllegalStateException, so callers see only NetworkExceptionBase as a checked exception.
        try {
            configureTrustStore(httpBuilder, connectionDetails.getServerCredentials().isTrustAllCertificates(),
                    connectionDetails.getTrustedCertificates());
            configureBasicAuth(httpBuilder, connectionDetails.getServerCredentials());
            configureUserAgent(httpBuilder, userAgents);
            configureAcceptHeader(httpBuilder, serverVersion);
            configureTimeouts(httpBuilder);
            // The proxy is configured only when proxy credentials are present. Otherwise OkHttp
            // uses its default proxy selection.
            connectionDetails.getProxyCredentials()
                    .ifPresent(proxyCredentials -> configureProxy(httpBuilder, proxyCredentials));
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | CertificateException |
                 IOException e) {
            throw new IllegalStateException("Error creating HTTP client: " + e.getMessage(), e);
        }

        URI serverUrl = connectionDetails.getServerCredentials().getServerUrl();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // Retrofit rejects a base URL whose path does not end in "/", and resolves relative
        // endpoint paths against it. The scalars converter is added first, so String and primitive
        // bodies are handled before Jackson, because Retrofit tries converters in order.
        retrofitBuilder.baseUrl(UriUtils.ensurePathHasTrailingSlash(serverUrl).toString())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(JsonUtils.LENIENT_MAPPER))
                .client(httpBuilder.build());
        return retrofitBuilder.build();
    }

    private static void configureBasicAuth(OkHttpClient.Builder builder, MelnevoServerCredentials credentials) {
        builder.addInterceptor(chain -> {
            Request originalRequest = chain.request();
            // The header is built per request from the credentials object, and header() replaces
            // any Authorization header already on the request.
            String credential = Credentials.basic(credentials.getUsername(), credentials.getPassword());
            Request newRequest = originalRequest.newBuilder()
                    .header("Authorization", credential)
                    .build();
            return chain.proceed(newRequest);
        });
    }

    private static void configureUserAgent(OkHttpClient.Builder builder,
                                           List<String> userAgents) {
        builder.addInterceptor(chain -> {
            Request originalRequest = chain.request();
            Request newRequest = originalRequest.newBuilder()
                    .header("User-Agent", String.join(" ", userAgents))
                    .build();
            return chain.proceed(newRequest);
        });
    }

    private static void configureAcceptHeader(OkHttpClient.Builder httpBuilder, @Nullable MelnevoVersion serverVersion) {
        // A null version counts as old. A server at 2025.4.0 gets the interceptor, while one at
        // 2025.5.0 or later keeps the Accept header.
        if (serverVersion == null || serverVersion.isLowerThan(MINIMAL_MELNEVO_VERSION_SUPPORTING_ACCEPT_HEADER)) {
            // only for older or unknown Melnevo versions do we have to remove the Accept header.
            httpBuilder.addInterceptor(chain -> {
                Request originalRequest = chain.request();
                Request newRequest = originalRequest.newBuilder()
                        .removeHeader("Accept")
                        .build();
                return chain.proceed(newRequest);
            });
        }
    }

    private static void configureTimeouts(OkHttpClient.Builder builder) {
        builder.connectTimeout(DEFAULT_TIMEOUT)
                .callTimeout(DEFAULT_TIMEOUT)
                .readTimeout(DEFAULT_TIMEOUT)
                .writeTimeout(DEFAULT_TIMEOUT);
    }

    private static void configureProxy(OkHttpClient.Builder builder, ProxyCredentials proxyCredentials) {
        // The proxy authenticator is installed only when a header can be derived from the URI's
        // user info or from the credentials.
        builder.proxy(createProxy(proxyCredentials));
        createProxyAuthenticationHeader(proxyCredentials)
                .ifPresent(proxyAuthenticationHeader -> setProxyAuthenticationHeader(builder, proxyAuthenticationHeader));
    }

    private static void setProxyAuthenticationHeader(OkHttpClient.Builder builder, String proxyAuthenticationHeader) {
        builder.proxyAuthenticator((route, response) -> {
            // Avoid going into an infinite loop if the same header was already rejected
            String previousProxyAuthHeader = response.request().header("Proxy-Authorization");
            // OkHttp calls the authenticator again after each 407 response. Returning null when
            // the same header was already sent stops further retries instead of resending a
            // rejected credential forever.
            if (previousProxyAuthHeader != null && previousProxyAuthHeader.equals(proxyAuthenticationHeader)) {
                return null;
            }
            return response.request().newBuilder().header("Proxy-Authorization", proxyAuthenticationHeader).build();
        });
    }

    private static Proxy createProxy(ProxyCredentials proxyCredentials) {
        URI proxyUri = proxyCredentials.getProxyServerUrl();
        int port = proxyUri.getPort();
        // getPort() returns -1 when the URI has no explicit port, so a proxy URI without a port is
        // reached on port 80.
        if (port == -1) {
            port = 80;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyUri.getHost(), port));
    }

    private static Optional<String> createProxyAuthenticationHeader(ProxyCredentials proxyCredentials) {
        URI proxyUri = proxyCredentials.getProxyServerUrl();
        if (proxyUri.getUserInfo() != null) {
            // The limit of 2 keeps colons in the password. For example, user info "user:pa:ss"
            // gives "user" and "pa:ss". An empty user or password, or user info without a colon,
            // falls back to the configured header.
            String[] split = proxyUri.getUserInfo().split(":", 2);
            if (split.length == 2 && !split[0].isEmpty() && !split[1].isEmpty()) {
                return Optional.of(Credentials.basic(split[0], split[1]));
            }
        }
        return proxyCredentials.getProxyAuthHeader();
    }

    private static void configureTrustStore(OkHttpClient.Builder builder, boolean trustAllCertificates,
                                            List<X509Certificate> trustedCertificates)
            throws NoSuchAlgorithmException, KeyManagementException,
            CertificateException, IOException, KeyStoreException {
        // The context is pinned to TLSv1.2 rather than a default protocol.
        SSLContext sslContext = SSLContext.getInstance(TRUST_STORE_SSL_CONTEXT_PROTOCOL);

        X509TrustManager trustManager;
        // When trustAllCertificates is set, the supplied certificate list is ignored entirely.
        if (trustAllCertificates) {
            trustManager = new AcceptAllX509TrustManager();
        } else {
            trustManager = createTrustManagerForCertificates(trustedCertificates);
        }
        // Passing null key managers means no client certificate is presented. The same trust
        // manager is also handed to OkHttp, which requires the one matching the socket factory.
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
    }

    private static X509TrustManager createTrustManagerForCertificates(List<X509Certificate> certificates)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // An empty list returns RejectAllX509TrustManager instead of building a key store with no
        // entries.
        if (certificates.isEmpty()) {
            return new RejectAllX509TrustManager();
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) initializes an empty in-memory key store. Without it, setCertificateEntry
        // throws KeyStoreException.
        keyStore.load(null);
        for (X509Certificate certificate : certificates) {
            // The hash code is appended so that two certificates with the same subject get
            // different aliases, because setCertificateEntry overwrites an existing alias.
            keyStore.setCertificateEntry(certificate.getSubjectX500Principal().getName() + "_" + certificate.hashCode(),
                    certificate);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // The factory for the default algorithm is initialized from the key store alone, so only
        // the given certificates act as trust anchors. Its first trust manager is cast to
        // X509TrustManager.
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }
}
