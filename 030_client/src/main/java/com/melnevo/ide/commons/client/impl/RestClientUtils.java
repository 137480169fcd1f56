package com.melnevo.ide.commons.client.impl;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.IServiceCallOperation;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.ProxySettings;
import com.melnevo.ide.commons.util.JsonUtils;
import com.melnevo.ide.commons.util.net.UriUtils;
import com.melnevo.ide.commons.util.net.ssl.NoOpX509TrustManager;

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

/** Shared methods used to build REST clients. */
public class RestClientUtils {

	private static final Logger LOGGER = LogManager.getLogger(RestClientUtils.class);

	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);

	private static final String TRUST_STORE_SSL_CONTEXT_PROTOCOL = "TLSv1.2";

	/** The minimum version at which the Melnevo server does not complain anymore if a <pre>Accept: application/json</pre> header is passed for JSON request/responses. */
	private static final MelnevoVersion MINIMAL_MELNEVO_VERSION_SUPPORTING_ACCEPT_HEADER = new MelnevoVersion(
			2025, 5, 0
	);

	/** Executes the given request. */
	public static <A, R> Response<R> request(
			Retrofit client,
			Class<A> apiClass,
			Function<A, Call<R>> serviceCall
	) throws NetworkExceptionBase, IOException {
		A api = client.create(apiClass);

		Call<R> call = serviceCall.apply(api);
		return call.execute();
	}

	/** Returns the URL for which the given response was requested. */
	public static <T> URI getRequestUri(Response<T> response) {
		return response.raw().request().url().uri();
	}

	/** Returns the body of the given response as a {@link String} or {@code null} if no body is given. */
	public static <T> @Nullable String getErrorBodyAsString(Response<T> response) {
		Preconditions.checkArgument(
				!response.isSuccessful(),
				"Error body can only be accessed if the response was not successful."
		);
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
	 * Runs the given operation periodically until it does not return an empty optional anymore or the timeout is reached.
	 *
	 * @param operation            this operation will be run regularly
	 * @param pollingInterval      intervals in which the callable is called
	 * @param pollingIntervalUnit  timeunit of the interval
	 * @param maxWaiting           maximum additional time to wait for the operation result, starting at the time of this
	 *                            method's invocation
	 * @param maxWaitingUnit       timeunit of waiting
	 * @return The polling result or an empty optional if no result could be retrieved before the timeout was reached.
	 */
	public static <T> Optional<T> pollRepeatedly(
			IServiceCallOperation<Optional<T>> operation,
			long pollingInterval,
			TimeUnit pollingIntervalUnit,
			long maxWaiting,
			TimeUnit maxWaitingUnit
	) throws NetworkExceptionBase, InterruptedException {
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

	/** Creates a generic rest client using the given configuration. */
	public static Retrofit createRetrofitClient(
			URI server,
			@Nullable MelnevoVersion serverVersion,
			AuthenticationInfo authenticationInfo,
			List<String> userAgents
	) {
		OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

		try {
			configureTrustStore(
					httpBuilder, authenticationInfo.isTrustAllCertificates(),
					authenticationInfo.getTrustedCertificates()
			);
			configureBasicAuth(httpBuilder, authenticationInfo);
			configureUserAgent(httpBuilder, userAgents);
			configureAcceptHeader(httpBuilder, serverVersion);
			configureTimeouts(httpBuilder);
			authenticationInfo.getProxySettings().ifPresent(proxySettings -> configureProxy(httpBuilder, proxySettings));
		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | CertificateException |
				 IOException e) {
			throw new IllegalStateException("Error creating HTTP client: " + e.getMessage(), e);
		}

		Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
		retrofitBuilder.baseUrl(UriUtils.ensurePathHasTrailingSlash(server).toString())
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(JacksonConverterFactory.create(JsonUtils.LENIENT_MAPPER))
				.client(httpBuilder.build());
		return retrofitBuilder.build();
	}

	/** Configure HTTP basic auth. */
	private static void configureBasicAuth(OkHttpClient.Builder builder, AuthenticationInfo authenticationInfo) {
		builder.addInterceptor(chain -> {
			Request originalRequest = chain.request();
			String credential = Credentials.basic(authenticationInfo.getUsername(), authenticationInfo.getPassword());
			Request newRequest = originalRequest.newBuilder().header("Authorization", credential).build();
			return chain.proceed(newRequest);
		});
	}

	/** Configure a custom user agent. */
	private static void configureUserAgent(OkHttpClient.Builder builder, List<String> userAgents) {
		builder.addInterceptor(chain -> {
			Request originalRequest = chain.request();
			Request newRequest = originalRequest.newBuilder().header("User-Agent", String.join(" ", userAgents))
					.build();
			return chain.proceed(newRequest);
		});
	}

	/**
	 * Configure the Accept header. For servers of unknown version or older than
	 * {@link #MINIMAL_MELNEVO_VERSION_SUPPORTING_ACCEPT_HEADER}, the Accept header is removed from all requests.
	 */
	private static void configureAcceptHeader(OkHttpClient.Builder httpBuilder, @Nullable MelnevoVersion serverVersion) {
		if (serverVersion != null && !serverVersion.isLowerThan(MINIMAL_MELNEVO_VERSION_SUPPORTING_ACCEPT_HEADER)) {
			// do not modify the Accept header for newer MelneVo versions that do return proper JSON mime type when requested
			return;
		}

		httpBuilder.addInterceptor(chain -> {
			Request originalRequest = chain.request();
			Request newRequest = originalRequest.newBuilder().removeHeader("Accept").build();
			return chain.proceed(newRequest);
		});
	}

	/** Configure timeouts for the builder. */
	private static void configureTimeouts(OkHttpClient.Builder builder) {
		builder.connectTimeout(DEFAULT_TIMEOUT).callTimeout(DEFAULT_TIMEOUT).readTimeout(DEFAULT_TIMEOUT)
				.writeTimeout(DEFAULT_TIMEOUT);
	}

	/** Configure the proxy server to use for the given HTTP client. */
	private static void configureProxy(OkHttpClient.Builder builder, ProxySettings proxySettings) {
		builder.proxy(createProxy(proxySettings));
		createProxyAuthenticationHeader(proxySettings)
				.ifPresent(proxyAuthenticationHeader -> setProxyAuthenticationHeader(builder, proxyAuthenticationHeader));
	}

	/** Uses the given proxyAuthenticationHeader for proxy authentication whenever required. */
	private static void setProxyAuthenticationHeader(OkHttpClient.Builder builder, String proxyAuthenticationHeader) {
		builder.proxyAuthenticator((route, response) -> {
			String previousProxyAuthHeader = response.request().header("Proxy-Authorization");
			if (previousProxyAuthHeader != null && previousProxyAuthHeader.equals(proxyAuthenticationHeader)) {
				// The same header was already sent and rejected, so retrying with it is pointless
				return null;
			}
			return response.request().newBuilder().header("Proxy-Authorization", proxyAuthenticationHeader).build();
		});
	}

	/** Creates the HTTP web proxy from the given settings. */
	private static Proxy createProxy(ProxySettings proxySettings) {
		URI proxyUri = proxySettings.getProxyServerUrl();
		int port = proxyUri.getPort();
		if (port == -1) {
			port = 80;
		}
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyUri.getHost(), port));
	}

	/**
	 * Creates the proxy authentication header. First tries authentication by URL. If no credentials are set in the URL,
	 * it falls back to the proxy auth header of the given settings, which may be an empty {@link Optional}.
	 */
	private static Optional<String> createProxyAuthenticationHeader(ProxySettings proxySettings) {
		URI proxyUri = proxySettings.getProxyServerUrl();
		if (proxyUri.getUserInfo() != null) {
			String user = proxyUri.getUserInfo();
			String[] split = user.split(":", 2);
			if (split.length == 2 && !split[0].isEmpty() && !split[1].isEmpty()) {
				// URL has username AND a non-empty password --> use that
				return Optional.of(Credentials.basic(split[0], split[1]));
			}
		}

		return proxySettings.getProxyAuthHeader();
	}

	/** Configures the matching trust store of the given builder. */
	private static void configureTrustStore(
			OkHttpClient.Builder builder,
			boolean trustAllCertificates,
			List<X509Certificate> trustedCertificates
	) throws NoSuchAlgorithmException, KeyManagementException, CertificateException, IOException, KeyStoreException {
		SSLContext sslContext = SSLContext.getInstance(TRUST_STORE_SSL_CONTEXT_PROTOCOL);

		X509TrustManager trustManager;
		if (trustAllCertificates) {
			trustManager = new NoOpX509TrustManager();
		} else {
			trustManager = createTrustManagerForCertificates(trustedCertificates);
		}

		sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
		builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
	}

	/** Creates a trust manager that trusts exactly the given certificates. */
	private static X509TrustManager createTrustManagerForCertificates(List<X509Certificate> certificates)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null);
		for (X509Certificate certificate : certificates) {
			// There might be two certificates with same principal name, so we compute the unique id based on their
			// hash code and put it in the alias to differentiate them
			keyStore.setCertificateEntry(
					certificate.getSubjectX500Principal().getName() + "_" + certificate.hashCode(), certificate);
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);

		return (X509TrustManager) tmf.getTrustManagers()[0];
	}
}
