/*
 * Builds Retrofit clients over OkHttp and runs calls on them. createRetrofitClient applies SSL,
 * basic-auth, user-agent and timeout settings to one OkHttp builder, then attaches a plain-text
 * converter and a Jackson converter backed by one shared lenient ObjectMapper. Callers pass that
 * Retrofit instance to request, which creates the API proxy, runs the call synchronously and wraps
 * I/O failures. HTTP error statuses come back as ordinary responses, which getErrorBodyAsString
 * and getRequestUri help inspect.
 */
package com.melnevo.ide.commons.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.http.ssl.SSLContexts;
import org.solmerio.engine.service.shared.client.ServiceCallException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** Utils for working with the REST client-library retrofit. */
public class RestClientUtils {

	/**
	 * The same value is used for the connect, read, write and whole-call limits, so a call taking
	 * more than 10 seconds end to end is cancelled even while data keeps arriving.
	 */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);
	/**
	 * Built once and shared by every client this class creates.
	 */
	private static final ObjectMapper OBJECT_MAPPER = defaultObjectMapperBuilder().build();

	/**
	 * Creates a REST client using a service API and executes the given service call.
	 *
	 * @param client      REST client to use (pre-configured with HTTP-client etc.).
	 * @param apiClass    Service API interface for the call (e.g. Retrofit annotated interface).
	 * @param serviceCall Callback that receives the service API and crafts the call to be executed.
	 * @param <A>         Type of the service API.
	 * @param <R>         Type of the response. Some wrapper over the return data.
	 * @throws ServiceCallException If the service call failed due to an I/O error.
	 */
	public static <A, R, E extends Exception> Response<R> request(Retrofit client, Class<A> apiClass,
			Function<A, Call<R>> serviceCall)
			throws ServiceCallException, E {
		// A new API proxy is made on each call, and the Call produced by the callback runs
		// synchronously on the calling thread.
		A api = client.create(apiClass);
		Call<R> call = serviceCall.apply(api);
		try {
			// Retrofit returns non-2xx statuses as a Response instead of throwing, so callers must
			// check isSuccessful themselves; only transport failures reach the catch.
			return call.execute();
		} catch (IOException e) {
			throw new ServiceCallException("Something went wrong during service call to " + call.request().url(), e);
		}
	}

	/** Returns the request-uri of the call that produced the given response. */
	public static <T> URI getRequestUri(Response<T> response) {
		return response.raw().request().url().uri();
	}

	/** Gets the error body of a response as string in a safe manner. */
	public static <T> String getErrorBodyAsString(Response<T> response) throws ServiceCallException {
		// Calling this on a 2xx response throws IllegalArgumentException instead of returning an
		// empty body.
		Preconditions.checkArgument(!response.isSuccessful(),
				"Error body can only be accessed if the response was not successful.");
		// try-with-resources closes the body after it is read, and a null error body yields null;
		// the body is consumed here, so keep the returned string rather than calling again.
		try (ResponseBody errorBody = response.errorBody()) {
			return errorBody == null ? null : errorBody.string();
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Creates the REST-client.
	 *
	 * @param baseUrl URL of the server to contact.
	 */
	public static Retrofit createRetrofitClient(String baseUrl, AuthenticationInfo authenticationInfo,
			List<String> userAgents) {
		OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

		try {
			configureSsl(httpBuilder, authenticationInfo);
			configureBasicAuth(httpBuilder, authenticationInfo);
			configureUserAgent(httpBuilder, userAgents);
			configureTimeouts(httpBuilder);
		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
			// Checked exceptions from SSL setup become an unchecked IllegalStateException, so this
			// method needs no throws clause.
			throw new IllegalStateException("Error creating HTTP client: " + e.getMessage(), e);
		}

		Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
		// Retrofit uses the first converter that accepts a type, so String and primitive bodies go
		// through the scalars converter as plain text and all other types fall through to Jackson.
		// Retrofit also rejects a baseUrl whose path does not end with a slash.
		retrofitBuilder.baseUrl(baseUrl).addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(JacksonConverterFactory.create(OBJECT_MAPPER))
				.client(httpBuilder.build());
		return retrofitBuilder.build();
	}

	private static void configureSsl(OkHttpClient.Builder builder, AuthenticationInfo authenticationInfo)
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		Optional<X509TrustManager> trustManager = getCertificateTrustManager(authenticationInfo);
		if (!trustManager.isPresent()) {
			// nothing to configure, default works.
			return;
		}

		SSLContext sslContext = SSLContexts.createDefault();
		sslContext.init(null, new TrustManager[] { trustManager.get() }, new SecureRandom());
		builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager.get());
	}

	private static Optional<X509TrustManager> getCertificateTrustManager(AuthenticationInfo authenticationInfo) {
		if (authenticationInfo.isTrustAllCertificates()) {
			return Optional.of(new TrustAllCertificatesManager());
		}
		return Optional.empty();
	}

	private static void configureBasicAuth(OkHttpClient.Builder builder, AuthenticationInfo authenticationInfo) {
		// OkHttp calls this only after a 401 challenge, so the first request is sent without
		// credentials and then retried with them; the username and password are read when the
		// challenge arrives.
		builder.authenticator((route, response) -> {
			String credential = Credentials.basic(authenticationInfo.getUsername(),
					authenticationInfo.getPassword());
			// If the rejected request already carried exactly these credentials, returning null
			// stops further retries, so wrong credentials end in the 401 response instead of a
			// loop.
			if (credential.equals(response.request().header("Authorization"))) {
				return null;
			}
			return response.request().newBuilder().header("Authorization", credential).build();
		});
	}

	private static void configureUserAgent(OkHttpClient.Builder builder, List<String> userAgents) {
		builder.addInterceptor(chain -> {
			Request originalRequest = chain.request();
			// header() replaces any User-Agent already set; parts are joined with single spaces,
			// so ["A/1", "B/2"] gives "A/1 B/2", and an empty list gives an empty value.
			Request newRequest = originalRequest.newBuilder()
					.header("User-Agent", String.join(" ", userAgents)).build();
			return chain.proceed(newRequest);
		});
	}

	private static void configureTimeouts(OkHttpClient.Builder builder) {
		builder.connectTimeout(DEFAULT_TIMEOUT).callTimeout(DEFAULT_TIMEOUT).readTimeout(DEFAULT_TIMEOUT)
				.writeTimeout(DEFAULT_TIMEOUT);
	}

	private static JsonMapper.Builder defaultObjectMapperBuilder() {
		// Parsing is lenient: trailing commas, unquoted field names, single-quoted strings and
		// Java-style comments are accepted instead of failing.
		JsonFactory jsonFactory = JsonFactory.builder().enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
				.enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
				.enable(JsonReadFeature.ALLOW_SINGLE_QUOTES).enable(JsonReadFeature.ALLOW_JAVA_COMMENTS).build();
		JsonMapper.Builder builder = JsonMapper.builder(jsonFactory);
		// Only fields are auto-detected for binding, whatever their visibility, while getters and
		// setters are ignored. Null fields are left out on writing, unknown properties are skipped
		// on reading, and the two modules add Guava collection and java.time support.
		return builder.addModule(new GuavaModule())
				.addModule(new JavaTimeModule())
				.visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
				.serializationInclusion(JsonInclude.Include.NON_NULL)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}

	private static class TrustAllCertificatesManager implements X509TrustManager {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) {
			// trust all
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) {
			// trust all
		}
	}

}
