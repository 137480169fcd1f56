package com.melnevo.ide.commons.client.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.exceptions.HttpDowngradeException;
import com.melnevo.ide.commons.client.exceptions.ProxyAuthenticationFailureException;
import com.melnevo.ide.commons.client.exceptions.ProxyHostUnreachableException;
import com.melnevo.ide.commons.client.exceptions.ProxyPortUnreachableException;
import com.melnevo.ide.commons.client.exceptions.MelnevoUnreachableException;
import com.melnevo.ide.commons.client.impl.calls.WrappedNetworkIOException;
import com.melnevo.ide.commons.servers.ProxyCredentials;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.util.net.ssl.AcceptAllX509TrustManager;
import com.melnevo.ide.commons.util.net.ssl.CertificatePinningX509TrustManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Utility class for that offers useful methods for dealing with the OkHttp client library. */
public class OkHttpUtils {

	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);
	/** The protocol used for the TrustStore */
	private static final String TRUST_STORE_SSL_CONTEXT_PROTOCOL = "TLSv1.2";

	/**
	 * Creates a {@link okhttp3.OkHttpClient} with the given parameters and a common set of sensible HTTP client
	 * configuration.
	 */
	public static OkHttpClient createClient(
			MelnevoConnectionDetails connectionDetails, IAuthorizationProvider authorizationProvider,
			String userAgent, boolean stripAcceptHeader) {
		return createClient(connectionDetails, authorizationProvider, userAgent, stripAcceptHeader, Dns.SYSTEM);
	}

	/**
	 * Creates a {@link okhttp3.OkHttpClient} with the given parameters and a common set of sensible HTTP client
	 * configuration.
	 */
	@VisibleForTesting
	public static OkHttpClient createClient(
			MelnevoConnectionDetails connectionDetails, IAuthorizationProvider authorizationProvider,
			String userAgent, boolean stripAcceptHeader, Dns dns) {
		OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder().dns(dns);

		try {
			configureProxyDisambiguation(httpBuilder, connectionDetails);
			configureTrustStore(
					httpBuilder, connectionDetails.getTrustedCertificates(),
					connectionDetails.getServerCredentials().isTrustAllCertificates());
			configureRedirectPolicy(httpBuilder, connectionDetails.getServerCredentials().getServerUrl());

			configureAuth(httpBuilder, connectionDetails.getServerCredentials(), authorizationProvider);
			configureUserAgent(httpBuilder, userAgent);
			configureAcceptHeader(httpBuilder, stripAcceptHeader);
			configureTimeouts(httpBuilder);
			configureProxy(httpBuilder, connectionDetails.getProxyCredentials().orElse(null));
		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException
				 | CertificateException | IOException e) {
			throw new IllegalStateException("Error creating HTTP client: " + e.getMessage(), e);
		}
		return httpBuilder.build();
	}

	/**
	 * Parses one or multiple challenges in the given {@code WWW-Authenticate} header value and returns the
	 * (case-sensitive) schemes of the challenges.
	 */
	public static ImmutableSet<String> parseChallengeSchemes(String wwwAuthenticateHeader) {
		Headers headers = new Headers.Builder().addUnsafeNonAscii("WWW-Authenticate", wwwAuthenticateHeader).build();
		Response.Builder dummyResponse =
				new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
						.protocol(Protocol.HTTP_1_1).message("Unauthorized");
		Response response = dummyResponse.code(HttpURLConnection.HTTP_UNAUTHORIZED).headers(headers).build();
		// Response.challenges() parses the header values with OkHttp's own parser instead of just splitting by comma,
		// as the values are not easily parseable otherwise.
		return response.challenges().stream().map(Challenge::scheme).collect(ImmutableSet.toImmutableSet());
	}

	/**
	 * Wraps every IOException with a more specific exception if we can identify the cause more precisely (e.g.,
	 * ProxyHostUnreachableException instead of UnknownHostException if this was caused by the Proxy).
	 */
	private static void configureProxyDisambiguation(
			OkHttpClient.Builder builder, MelnevoConnectionDetails connectionDetails) {
		URI serverUrl = connectionDetails.getServerCredentials().getServerUrl();
		Optional<ProxyCredentials> proxyCredentials = connectionDetails.getProxyCredentials();
		builder.addInterceptor(chain -> {
			try {
				return chain.proceed(chain.request());
			} catch (WrappedNetworkIOException e) {
				// already wrapped, no need to double wrap this exception
				throw e;
			} catch (UnknownHostException e) {
				ProxyCredentials proxy = proxyCredentials.orElse(null);
				if (proxy != null) {
					throw new WrappedNetworkIOException(
							new ProxyHostUnreachableException(serverUrl, proxy.getProxyServerUrl(), e));
				} else {
					throw new WrappedNetworkIOException(new MelnevoUnreachableException(serverUrl, e));
				}
			} catch (ConnectException e) {
				ProxyCredentials proxy = proxyCredentials.orElse(null);
				if (proxy != null) {
					throw new WrappedNetworkIOException(
							new ProxyPortUnreachableException(serverUrl, proxy.getProxyServerUrl(), e));
				} else {
					throw new WrappedNetworkIOException(new MelnevoUnreachableException(serverUrl, e));
				}
			} catch (IOException e) {
				ProxyCredentials proxy = proxyCredentials.orElse(null);
				if (proxy != null && isOkHttpProxyAuthFailure(e)) {
					throw new WrappedNetworkIOException(
							new ProxyAuthenticationFailureException(serverUrl, proxy.getProxyServerUrl(), e));
				} else {
					throw new WrappedNetworkIOException(new MelnevoUnreachableException(serverUrl, e));
				}
			}
		});
	}

	/**
	 * Determine if an {@link IOException} was throw by OkHttp due to a failed authentication attempt against the proxy.
	 */
	private static boolean isOkHttpProxyAuthFailure(IOException e) {
		// OkHttp reports this error without specific exception type, so the message is checked.
		return "Failed to authenticate with proxy".equals(e.getMessage());
	}

	private static void configureRedirectPolicy(OkHttpClient.Builder builder, URI serverUrl) {
		builder.followRedirects(true).followSslRedirects(true);

		if ("https".equalsIgnoreCase(serverUrl.getScheme())) {
			// We allow all redirects and only block https-to-http redirects
			builder.addNetworkInterceptor(chain -> {
				HttpUrl hopUrl = chain.request().url();
				if (!hopUrl.isHttps()) {
					throw new WrappedNetworkIOException(new HttpDowngradeException(serverUrl, hopUrl.uri()));
				}
				return chain.proceed(chain.request());
			});
		}
	}

	/**
	 * A network interceptor is used to ensure the {@code Authorization} header is also sent after redirects.
	 */
	private static void configureAuth(
			OkHttpClient.Builder builder, MelnevoServerCredentials credentials,
			IAuthorizationProvider authorizationProvider) {
		HttpUrl serverUrl = HttpUrl.get(credentials.getServerUrl());
		builder.addNetworkInterceptor(chain -> {
			if (serverUrl != null && !chain.request().url().host().equals(serverUrl.host())) {
				// Credentials go to the configured server's host only, never to a redirect target elsewhere
				return chain.proceed(chain.request());
			}
			String authorizationHeader = authorizationProvider.provideAuthorizationHeader(credentials);
			return chain
					.proceed(chain.request().newBuilder().header("Authorization", authorizationHeader).build());
		});
	}

	private static void configureUserAgent(OkHttpClient.Builder builder, String userAgent) {
		rewriteRequest(builder, request -> request.header("User-Agent", userAgent));
	}

	private static void configureAcceptHeader(OkHttpClient.Builder builder, boolean stripAcceptHeader) {
		if (stripAcceptHeader) {
			rewriteRequest(builder, request -> request.removeHeader("Accept"));
		}
	}

	/**
	 * An application interceptor can be used for rewriting requests without having to worry about the semantics of HTTP
	 * redirects and retries.
	 */
	private static void rewriteRequest(
			OkHttpClient.Builder builder, UnaryOperator<Request.Builder> rewrite) {
		builder.addInterceptor(chain -> chain.proceed(rewrite.apply(chain.request().newBuilder()).build()));
	}

	private static void configureTimeouts(OkHttpClient.Builder builder) {
		builder.connectTimeout(DEFAULT_TIMEOUT).callTimeout(DEFAULT_TIMEOUT).readTimeout(DEFAULT_TIMEOUT)
				.writeTimeout(DEFAULT_TIMEOUT);
	}

	private static void configureProxy(
			OkHttpClient.Builder builder, @Nullable ProxyCredentials proxyCredentials) {
		if (proxyCredentials == null) {
			return;
		}
		builder.proxy(createProxy(proxyCredentials));

		createProxyAuthenticationHeader(proxyCredentials)
				.ifPresent(proxyAuthenticationHeader -> setProxyAuthenticationHeader(
						builder, proxyAuthenticationHeader));
	}

	private static void setProxyAuthenticationHeader(
			OkHttpClient.Builder builder, String proxyAuthenticationHeader) {
		builder.proxyAuthenticator((route, response) -> {
			String previousProxyAuthHeader = response.request().header("Proxy-Authorization");
			if (previousProxyAuthHeader != null && previousProxyAuthHeader.equals(proxyAuthenticationHeader)) {
				// We already tried and failed with the user-provided credentials
				return null;
			}
			return response.request().newBuilder().header("Proxy-Authorization", proxyAuthenticationHeader).build();
		});
	}

	private static Proxy createProxy(ProxyCredentials proxyCredentials) {
		URI proxyUri = proxyCredentials.getProxyServerUrl();
		return new Proxy(Proxy.Type.HTTP,
				InetSocketAddress.createUnresolved(
						proxyUri.getHost(), proxyUri.getPort() == -1 ? 80 : proxyUri.getPort()));
	}

	private static Optional<String> createProxyAuthenticationHeader(ProxyCredentials proxyCredentials) {
		URI proxyUri = proxyCredentials.getProxyServerUrl();

		if (proxyUri.getUserInfo() != null) {
			String user = proxyUri.getUserInfo();
			String[] split = user.split(":", 2);
			if (split.length == 2 && !split[0].isEmpty() && !split[1].isEmpty()) {
				return Optional.of(Credentials.basic(split[0], split[1]));
			}
		}
		return proxyCredentials.getProxyAuthHeader();
	}

	private static void configureTrustStore(
			OkHttpClient.Builder builder,
			List<X509Certificate> trustedCertificates,
			boolean trustAllCertificates
	) throws NoSuchAlgorithmException, KeyManagementException, CertificateException, IOException, KeyStoreException {
		SSLContext sslContext = SSLContext.getInstance(TRUST_STORE_SSL_CONTEXT_PROTOCOL);
		X509TrustManager trustManager;
		if (trustAllCertificates) {
			trustManager = new AcceptAllX509TrustManager();
			builder.hostnameVerifier((hostname, session) -> true);
		} else {
			trustManager = new CertificatePinningX509TrustManager(trustedCertificates);
		}
		sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
		builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
	}

}
