/*
 * Builds OkHttp clients for talking to a Melnevo server from its connection details, user-agent
 * list and an Accept-header switch. Each configure step adds builder settings or interceptors, and
 * createClient turns any checked setup failure into an IllegalStateException. Application
 * interceptors map low-level network failures to server- or proxy-specific exceptions and rewrite
 * headers. Network interceptors run on every redirect hop: they block HTTPS-to-HTTP downgrades and
 * send basic credentials only to the server's own host. Proxy routing and proxy authentication are
 * added only when proxy credentials exist.
 */
package com.melnevo.ide.commons.client.impl;

import com.google.common.annotations.VisibleForTesting;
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

import okhttp3.Credentials;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Factory methods for {@link OkHttpClient}. */
public class OkHttpUtils {

	/** The timeout used for establishing a connection and communicating with the server. */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);
	/**
	 * Use TLSv1.2 for the SSL connection.
	 */
	private static final String TRUST_STORE_SSL_CONTEXT_PROTOCOL = "TLSv1.2";

	/** Creates a new {@link OkHttpClient} using the given connection details. */
	public static OkHttpClient createClient(MelnevoConnectionDetails connectionDetails, List<String> userAgents,
			boolean stripAcceptHeader) {
		// Production entry point, which resolves host names with the system DNS. The overload
		// below lets tests supply their own resolver.
		return createClient(connectionDetails, userAgents, stripAcceptHeader, Dns.SYSTEM);
	}
	
	/**
	 * Creates an {@link OkHttpClient} configured with the given server credentials and a trust store setup according to
	 * the given trust options.
	 */
	@VisibleForTesting
	public static OkHttpClient createClient(MelnevoConnectionDetails connectionDetails, List<String> userAgents,
			boolean stripAcceptHeader, Dns dns) {
		OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder().dns(dns);
		try {
			// Added first, so it is the outermost application interceptor and sees failures from
			// every interceptor added after it and from the network itself.
			configureProxyDisambiguation(httpBuilder, connectionDetails);
			configureTrustStore(httpBuilder, connectionDetails.getTrustedCertificates(),
					connectionDetails.getServerCredentials().isTrustAllCertificates());
			configureRedirectPolicy(httpBuilder, connectionDetails.getServerCredentials().getServerUrl());
			configureBasicAuth(httpBuilder, connectionDetails.getServerCredentials());
			configureUserAgent(httpBuilder, userAgents);
			configureAcceptHeader(httpBuilder, stripAcceptHeader);
			configureTimeouts(httpBuilder);
			configureProxy(httpBuilder, connectionDetails.getProxyCredentials().orElse(null));
		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | CertificateException
				| IOException e) {
			// Callers only have to deal with an unchecked exception; the checked cause is kept.
			throw new IllegalStateException("Error creating HTTP client: " + e.getMessage(), e);
		}
		return httpBuilder.build();
	}

	private static void configureProxyDisambiguation(OkHttpClient.Builder builder,
			MelnevoConnectionDetails connectionDetails) {
		URI serverUrl = connectionDetails.getServerCredentials().getServerUrl();
		Optional<ProxyCredentials> proxyCredentials = connectionDetails.getProxyCredentials();
		builder.addInterceptor(chain -> {
			try {
				return chain.proceed(chain.request());
			} catch (WrappedNetworkIOException e){
				// Already mapped, for example a downgrade raised by the redirect interceptor, so
				// it is passed on unchanged instead of being turned into an unreachable error.
				throw e;
			} catch (UnknownHostException e) {
				// With a proxy configured, a failed name lookup is reported against the proxy, not
				// the server.
				ProxyCredentials proxy = proxyCredentials.orElse(null);
				if (proxy != null) {
					throw new WrappedNetworkIOException(
							new ProxyHostUnreachableException(serverUrl, proxy.getProxyServerUrl(), e));
				}
				throw new WrappedNetworkIOException(new MelnevoUnreachableException(serverUrl, e));
			} catch (ConnectException e) {
				ProxyCredentials proxy = proxyCredentials.orElse(null);
				if (proxy != null) {
					throw new WrappedNetworkIOException(
							new ProxyPortUnreachableException(serverUrl, proxy.getProxyServerUrl(), e));
				}
				throw new WrappedNetworkIOException(new MelnevoUnreachableException(serverUrl, e));
			} catch (IOException e) {
				ProxyCredentials proxy = proxyCredentials.orElse(null);
				// A proxy authentication failure is recognised only when a proxy is set and the
				// message matches exactly. Any other IOException ends as an unreachable-server
				// error.
				if (proxy != null && isOkHttpProxyAuthFailure(e)) {
					throw new WrappedNetworkIOException(
							new ProxyAuthenticationFailureException(serverUrl, proxy.getProxyServerUrl(), e));
				}
				throw new WrappedNetworkIOException(new MelnevoUnreachableException(serverUrl, e));
			}
		});
	}

	private static boolean isOkHttpProxyAuthFailure(IOException e) {
		// This depends on the exact message text. If the wording differs, the failure falls
		// through to the generic unreachable case.
		return "Failed to authenticate with proxy".equals(e.getMessage());
	}

	private static void configureRedirectPolicy(OkHttpClient.Builder builder, URI serverUrl) {
		// Redirects are followed automatically, so the checks below must be network interceptors
		// to see each hop.
		builder.followRedirects(true).followSslRedirects(true);
		if ("https".equalsIgnoreCase(serverUrl.getScheme())) {
			// Example: with an https server URL, a redirect to an http URL throws
			// HttpDowngradeException before that hop is sent. With an http server URL, no such
			// check is added.
			builder.addNetworkInterceptor(chain -> {
				HttpUrl hopUrl = chain.request().url();
				if (!hopUrl.isHttps()) {
					throw new WrappedNetworkIOException(new HttpDowngradeException(serverUrl, hopUrl.uri()));
				}
				return chain.proceed(chain.request());
			});
		}
	}

	private static void configureBasicAuth(OkHttpClient.Builder builder, MelnevoServerCredentials credentials) {
		HttpUrl serverUrl = HttpUrl.get(credentials.getServerUrl());
		builder.addNetworkInterceptor(chain -> {
			Request request = chain.request();
			// Because this runs per hop, a redirect to another host gets no Authorization header.
			// If serverUrl is null, the condition is false and the header is added to every
			// request.
			if (serverUrl != null && !request.url().host().equals(serverUrl.host())) {
				return chain.proceed(request);
			}
			return chain.proceed(request.newBuilder()
					.header("Authorization",
							Credentials.basic(credentials.getUsername(), credentials.getAccessKey()))
					.build());
		});
	}

	private static void configureUserAgent(OkHttpClient.Builder builder, List<String> userAgents) {
		// The agents are joined with single spaces, e.g. ["A/1", "B/2"] gives "A/1 B/2". An empty
		// list gives an empty header value.
		rewriteRequest(builder, request -> request.header("User-Agent", String.join(" ", userAgents)));
	}

	private static void configureAcceptHeader(OkHttpClient.Builder builder,
			boolean stripAcceptHeader) {
		if (stripAcceptHeader) {
			rewriteRequest(builder, request -> request.removeHeader("Accept"));
		}
	}

	/** Rewrites every request using the given {@code rewrite} function. */
	private static void rewriteRequest(OkHttpClient.Builder builder, UnaryOperator<Request.Builder> rewrite) {
		// Registered as an application interceptor, so the rewrite applies once per call, before
		// redirects.
		builder.addInterceptor(chain -> chain.proceed(rewrite.apply(chain.request().newBuilder()).build()));
	}

	/** Sets all timeouts to {@link #DEFAULT_TIMEOUT}. */
	private static void configureTimeouts(OkHttpClient.Builder builder) {
		// callTimeout bounds the whole call, including redirects and retries, so a call can't take
		// more than 10 seconds even if each hop is fast.
		builder.connectTimeout(DEFAULT_TIMEOUT).callTimeout(DEFAULT_TIMEOUT).readTimeout(DEFAULT_TIMEOUT)
				.writeTimeout(DEFAULT_TIMEOUT);
	}

	private static void configureProxy(OkHttpClient.Builder builder, @Nullable ProxyCredentials proxyCredentials) {
		// without proxy credentials, we do not add any proxy to the client
		if (proxyCredentials == null) {
			return;
		}

		// The proxy is set here, while the proxy-specific error mapping was already set up from
		// the same credentials in configureProxyDisambiguation.
		builder.proxy(createProxy(proxyCredentials));

		// Without a derivable header, the proxy is used without an authenticator.
		createProxyAuthenticationHeader(proxyCredentials).ifPresent(
				proxyAuthenticationHeader -> setProxyAuthenticationHeader(builder, proxyAuthenticationHeader));
	}

	private static void setProxyAuthenticationHeader(OkHttpClient.Builder builder,
			String proxyAuthenticationHeader) {
		builder.proxyAuthenticator((route, response) -> {
			String previousProxyAuthHeader = response.request().header("Proxy-Authorization");
			// If the request that got the 407 already carried this exact header, the credentials
			// were rejected. Returning null stops OkHttp from retrying forever.
			if (previousProxyAuthHeader != null && previousProxyAuthHeader.equals(proxyAuthenticationHeader)) {
				// return null to fail authentication if credentials were wrong
				return null;
			}
			return response.request().newBuilder()
					.header("Proxy-Authorization", proxyAuthenticationHeader).build();
		});
	}

	private static Proxy createProxy(ProxyCredentials proxyCredentials) {
		URI proxyUri = proxyCredentials.getProxyServerUrl();
		int port = proxyUri.getPort();
		// A proxy URI without an explicit port defaults to 80.
		if (port == -1) {
			port = 80;
		}
		// The address is left unresolved, so no DNS lookup happens while the client is built.
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyUri.getHost(), port));
	}

	/**
	 * Compute String to set as <tt>proxy-authentication</tt> header from given {@link ProxyCredentials}.
	 */
	private static Optional<String> createProxyAuthenticationHeader(ProxyCredentials proxyCredentials) {
		URI proxyUri = proxyCredentials.getProxyServerUrl();
		if (proxyUri.getUserInfo() != null) {
			String user = proxyUri.getUserInfo();
			// The limit of 2 keeps colons in the password, e.g. "user:pa:ss" gives "user" and
			// "pa:ss".
			String[] split = user.split(":", 2);
			// Both parts must be non-empty; otherwise, or when there is no user info, the explicit
			// header from the credentials is used, which may be empty.
			if (split.length == 2 && !split[0].isEmpty() && !split[1].isEmpty()) {
				return Optional.of(Credentials.basic(split[0], split[1]));
			}
		}
		return proxyCredentials.getProxyAuthHeader();
	}

	/**
	 * Configures a trust store for the given HTTP client, based on the given set of trusted certificates.
	 * If {@code trustAll}, will not validate certificates at all, but accept them always.
	 */
	private static void configureTrustStore(
			OkHttpClient.Builder builder,
			List<X509Certificate> trustedCertificates,
			boolean trustAll
	) throws NoSuchAlgorithmException, KeyManagementException, CertificateException, IOException, KeyStoreException {
		SSLContext sslContext = SSLContext.getInstance(TRUST_STORE_SSL_CONTEXT_PROTOCOL);
		X509TrustManager trustManager;
		if (trustAll) {
			trustManager = new AcceptAllX509TrustManager();
			builder.hostnameVerifier((hostname, session) -> true);
		} else {
			trustManager = new CertificatePinningX509TrustManager(trustedCertificates);
		}
		// No key managers are passed, so no client certificate is offered.
		sslContext.init(null, new TrustManager[] {trustManager}, new SecureRandom());
		// The same trust manager is passed to the socket factory and to OkHttp, which uses it for
		// certificate-chain cleaning.
		builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
	}
}
