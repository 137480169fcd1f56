package com.melnevo.ide.commons.client.impl;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.IServiceCallOperation;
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

/**
 * Class for utility methods to handle a {@link Retrofit} client.
 */
public class RestClientUtils {

	private static final Logger LOGGER = LogManager.getLogger(RestClientUtils.class);

	/**
	 * The default timeout which will be set for the any part of one call, be it the initial connection, the writing of
	 * the request, the reading of the response, etc. When the timeout elapses then a
	 * {@link java.net.SocketTimeoutException} is thrown.
	 */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);

	private static final String TRUST_STORE_SSL_CONTEXT_PROTOCOL = "TLSv1.2";

	/**
	 * Performs a request and returns the raw Retrofit {@link Response}.
	 *
	 * @param client      The Retrofit client.
	 * @param apiClass    A class with annotated methods from where we can derive the REST API client.
	 * @param serviceCall The request to perform.
	 * @param <A>         The type of the API class. Usually it is just the {@code apiClass} given as second parameter.
	 * @param <R>         The type of the response contents as returned by the actual remote call.
	 * @return The full, unparsed response, including the response code, headers and final URI.
	 * @throws NetworkExceptionBase In case some error occurs while talking to the server.
	 * @throws IOException          In case of network or communication errors. See {@link Call#execute()}.
	 */
	public static <A, R> Response<R> request(Retrofit client, Class<A> apiClass,
											 Function<A, Call<R>> serviceCall) throws NetworkExceptionBase, IOException {
		A api = client.create(apiClass);
		Call<R> call = serviceCall.apply(api);
		return call.execute();
	}

	/**
	 * Returns the full request URI including the request parameters that was used to create the given
	 * {@link Response}.
	 */
	public static <T> URI getRequestUri(Response<T> response) {
		return response.raw().request().url().uri();
	}

	/**
	 * Reads and returns the error body of {@code response} as {@link String}. This method also closes the
	 * {@link ResponseBody}, so users do not need to/must not call {@link ResponseBody#close()} again.
	 */
	public static <T> @Nullable String getErrorBodyAsString(Response<T> response) {
		Preconditions.checkArgument(!response.isSuccessful(), "Error body can only be accessed if the response was not successful.");

		// we close the response body to prevent leaking the TCP connection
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
	 * Performs a number of request until the {@link IServiceCallOperation} returns a non-empty {@link Optional} or a
	 * maximum time has expired.
	 *
	 * @param operation            a service call operation that returns an optional result
	 * @param pollingInterval      the interval between two consecutive polling requests
	 * @param pollingIntervalUnit  unit of time for pollingInterval
	 * @param maxWaiting           the maximum time to wait for a result, from the moment right before the first request
	 *                             is sent
	 * @param maxWaitingUnit       unit of time for maxWaiting
	 * @param <T>                  type of response from the service call
	 * @return an optional containing a value, if available, empty otherwise.
	 * @throws InterruptedException if the thread has been interrupted while waiting for the next polling request
	 * @throws NetworkExceptionBase if an error occurs while sending a request.
	 */
	public static <T> Optional<T> pollRepeatedly(IServiceCallOperation<Optional<T>> operation,
												 long pollingInterval, TimeUnit pollingIntervalUnit,
												 long maxWaiting, TimeUnit maxWaitingUnit) throws NetworkExceptionBase, InterruptedException {
		long startTimeMillis = System.currentTimeMillis();
		long pollingIntervalMillis = pollingIntervalUnit.toMillis(pollingInterval);
		long maxWaitingMillis = maxWaitingUnit.toMillis(maxWaiting);
		Optional<T> result;
		do {
			Thread.sleep(pollingIntervalMillis);
			result = operation.perform();
		} while (result.isEmpty() && (System.currentTimeMillis() - startTimeMillis) <= maxWaitingMillis);
		return result;
	}

	/**
	 * Creates the retrofit client for connecting to the given server.
	 *
	 * @param connectionDetails The connection details.
	 * @param userAgents        The User Agent header we send on requests.
	 * @param keepAcceptHeader  whether the Accept header set by Retrofit is kept in the requests.
	 */
	public static Retrofit createRetrofitClient(MelnevoConnectionDetails connectionDetails,
												List<String> userAgents, boolean keepAcceptHeader) {
		OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
		try {
			configureTrustStore(httpBuilder,
					connectionDetails.getServerCredentials().isTrustAllCertificates(),
					connectionDetails.getTrustedCertificates());
			configureBasicAuth(httpBuilder, connectionDetails.getServerCredentials());
			configureUserAgent(httpBuilder, userAgents);
			configureAcceptHeader(httpBuilder, keepAcceptHeader);
			configureTimeouts(httpBuilder);

			connectionDetails.getProxyCredentials().ifPresent(proxyCredentials -> configureProxy(httpBuilder, proxyCredentials));

		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | CertificateException |
				 IOException e) {
			throw new IllegalStateException("Error creating HTTP client: " + e.getMessage(), e);
		}
		URI serverUrl = connectionDetails.getServerCredentials().getServerUrl();
		Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
		retrofitBuilder.baseUrl(UriUtils.ensurePathHasTrailingSlash(serverUrl).toString())
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(
						JacksonConverterFactory.create(JsonUtils.LENIENT_MAPPER))
				.client(httpBuilder.build());
		return retrofitBuilder.build();
	}

	private static void configureBasicAuth(OkHttpClient.Builder builder, MelnevoServerCredentials credentials) {
		builder.addInterceptor(chain -> {
			Request originalRequest = chain.request();
			String credential = Credentials.basic(credentials.getUsername(), credentials.getPassword());
			Request newRequest = originalRequest.newBuilder()
					.header("Authorization", credential)
					.build();
			return chain.proceed(newRequest);
		});
	}

	private static void configureUserAgent(OkHttpClient.Builder builder, List<String> userAgents) {
		builder.addInterceptor(chain -> {
			Request originalRequest = chain.request();
			Request newRequest = originalRequest.newBuilder()
					.header("User-Agent", String.join(" ", userAgents))
					.build();
			return chain.proceed(newRequest);
		});
	}

	private static void configureAcceptHeader(OkHttpClient.Builder httpBuilder, boolean keepAcceptHeader) {
		// Removes the Accept header from the requests unless it should be kept.
		if (keepAcceptHeader) {
			return;
		}
		httpBuilder.addInterceptor(chain -> {
			Request originalRequest = chain.request();
			Request newRequest = originalRequest.newBuilder()
					.removeHeader("Accept")
					.build();
			return chain.proceed(newRequest);
		});
	}

	private static void configureTimeouts(OkHttpClient.Builder builder) {
		builder.connectTimeout(DEFAULT_TIMEOUT)
				.callTimeout(DEFAULT_TIMEOUT)
				.readTimeout(DEFAULT_TIMEOUT)
				.writeTimeout(DEFAULT_TIMEOUT);
	}

	/**
	 * Configures the HTTP client to use the proxy with optional authentication.
	 *
	 * <p>
	 * It supports two ways to authenticate at the proxy:
	 * 1. Embedding the credentials in the URL like this: <code>http(s)://username:password@proxy.example:123</code>
	 * 2. Configuring a string that contains the full authentication header.
	 * </p>
	 */
	private static void configureProxy(OkHttpClient.Builder builder, ProxyCredentials proxyCredentials) {
		builder.proxy(createProxy(proxyCredentials));
		createProxyAuthenticationHeader(proxyCredentials).ifPresent(
				proxyAuthenticationHeader -> setProxyAuthenticationHeader(builder, proxyAuthenticationHeader));
	}

	private static void setProxyAuthenticationHeader(OkHttpClient.Builder builder, String proxyAuthenticationHeader) {
		builder.proxyAuthenticator((route, response) -> {
			String previousProxyAuthHeader = response.request().header("Proxy-Authorization");
			if (previousProxyAuthHeader != null && previousProxyAuthHeader.equals(proxyAuthenticationHeader)) {
				return null;
			}

			return response.request().newBuilder()
					.header("Proxy-Authorization", proxyAuthenticationHeader)
					.build();
		});
	}

	private static Proxy createProxy(ProxyCredentials proxyCredentials) {
		// The proxy is always used as an HTTP proxy, on port 80 if no port is given.
		URI proxyUri = proxyCredentials.getProxyServerUrl();
		int port = proxyUri.getPort();
		if (port == -1) {
			port = 80;
		}
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyUri.getHost(), port));
	}

	private static Optional<String> createProxyAuthenticationHeader(ProxyCredentials proxyCredentials) {
		URI proxyUri = proxyCredentials.getProxyServerUrl();
		if (proxyUri.getUserInfo() != null) {
			// Proxy credentials are embedded as username:password in the URL
			String user = proxyUri.getUserInfo();
			String[] split = user.split(":", 2);
			if (split.length == 2 && !split[0].isEmpty() && !split[1].isEmpty()) {
				return Optional.of(Credentials.basic(split[0], split[1]));
			}
		}

		return proxyCredentials.getProxyAuthHeader();
	}

	/**
	 * Configures which certificates the given HTTP client builder trusts: either all certificates or only the given
	 * ones.
	 */
	private static void configureTrustStore(OkHttpClient.Builder builder, boolean trustAllCertificates,
											List<X509Certificate> trustedCertificates) throws
			NoSuchAlgorithmException, KeyManagementException, CertificateException, IOException, KeyStoreException {
		SSLContext sslContext = SSLContext.getInstance(TRUST_STORE_SSL_CONTEXT_PROTOCOL);
		X509TrustManager trustManager;
		if (trustAllCertificates) {
			trustManager = new AcceptAllX509TrustManager();
			builder.hostnameVerifier((hostname, session) -> true);
		} else {
			trustManager = createTrustManagerForCertificates(trustedCertificates);
		}

		sslContext.init(null, new TrustManager[]{
				trustManager}, new SecureRandom());
		builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
	}

	/**
	 * Returns a trust manager that trusts the given certificates.
	 */
	private static X509TrustManager createTrustManagerForCertificates(List<X509Certificate> certificates)
			throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		if (certificates.isEmpty()) {
			return new RejectAllX509TrustManager();
		}

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null);
		for (X509Certificate certificate : certificates) {
			keyStore.setCertificateEntry(certificate.getSubjectX500Principal().getName() + "_" + certificate.hashCode(),
					certificate);
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		return (X509TrustManager) tmf.getTrustManagers()[0];
	}

}
