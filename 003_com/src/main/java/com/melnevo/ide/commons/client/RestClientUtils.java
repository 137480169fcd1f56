/*
 * Builds Retrofit clients over OkHttp for the Melnevo server and runs calls on them.
 * createRetrofitClient puts optional all-certificates TLS trust, a basic-auth challenge handler, a
 * User-Agent interceptor and fixed timeouts onto one OkHttp client. It then pairs that client with
 * a scalars converter and a Jackson converter backed by the shared OBJECT_MAPPER. request executes
 * a call synchronously and returns the Response for the caller to inspect, using
 * getErrorBodyAsString when it failed; pollRepeatedly retries an operation until it yields a
 * value.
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
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.MelnevoUnreachableException;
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
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RestClientUtils {

	/** Class logger */
	private static final Logger LOGGER = LogManager.getLogger(RestClientUtils.class);

	/** Default client timeout is 10 seconds */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);

	/**
	 * Built once and shared by every client created here through the Jackson converter; its
	 * lenient parsing and field-only visibility come from defaultObjectMapperBuilder.
	 */
	public static final ObjectMapper OBJECT_MAPPER = defaultObjectMapperBuilder().build();

	/** Perform a given service call and handle networking exceptions. */
	public static <A, R> Response<R> request(Retrofit client, Class<A> apiClientClass,
											 Function<A, Call<R>> serviceCall) throws NetworkExceptionBase {
		// A new API proxy is generated from the interface for every call.
		A apiClient = client.create(apiClientClass);
		Call<R> call = serviceCall.apply(apiClient);
		try {
			// Blocks the current thread; a non-2xx status still returns a Response rather than
			// throwing, so callers must check isSuccessful. Only IOException, such as a refused
			// connection or timeout, becomes MelnevoUnreachableException with the request URI.
			Response<R> response = call.execute();
			return response;
		} catch (IOException e) {
			throw new MelnevoUnreachableException(call.request().url().uri(), e);
		}
	}

	public static <T> URI getRequestUri(Response<T> response) {
		// The raw OkHttp response carries the request that produced it, which after a followed
		// redirect is the final target rather than the URI first asked for.
		return response.raw().request().url().uri();
	}

	/** Returns the body of the error response as string or null, if it cannot be read. */
	@Nullable
	public static <T> String getErrorBodyAsString(Response<T> response) {
		// Throws IllegalArgumentException when called on a successful response.
		Preconditions.checkArgument(!response.isSuccessful(),
				"Error body can only be accessed if the response was not successful.");
		// try-with-resources closes the body, releasing the connection, whether string() succeeds
		// or throws.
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
	 * Repeatedly evaluates the given operation until it returns a present optional. Before each evaluation, the
	 * thread sleeps for the given time period.
	 *
	 * @param operation The operation to perform repeatedly.
	 */
	public static <T> T pollRepeatedly(IServiceCallOperation<Optional<T>> operation, long pollingInterval,
									   TimeUnit pollingIntervalUnit)
			throws NetworkExceptionBase, InterruptedException {
		Optional<T> result;
		long intervalWaitMs = pollingIntervalUnit.toMillis(pollingInterval);
		do {
			// The sleep comes before the first attempt, so even an immediately ready result waits
			// one interval; for example 2 SECONDS gives 2000 ms per round. There is no attempt
			// limit: the loop ends only on a present value, an exception or an interrupt.
			Thread.sleep(intervalWaitMs);
			result = operation.perform();
		} while (!result.isPresent());
		return result.get();
	}

	public static Retrofit createRetrofitClient(String melnevoUrl, AuthenticationInfo authenticationInfo,
												   List<String> melnevoServerUserAgents) {
		OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
		try {
			configureSsl(httpBuilder, authenticationInfo);
			configureBasicAuth(httpBuilder, authenticationInfo);
			configureUserAgent(httpBuilder, melnevoServerUserAgents);
			configureTimeouts(httpBuilder);
		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
			// Only configureSsl declares these checked security exceptions; they are rethrown
			// unchecked so callers need not handle them.
			throw new IllegalStateException("Error creating HTTP client: " + e.getMessage(), e);
		}

		Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
		// Retrofit tries converters in registration order, so String and primitive bodies go
		// through the scalars converter before Jackson would treat them as JSON.
		retrofitBuilder.baseUrl(melnevoUrl)
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(JacksonConverterFactory.create(OBJECT_MAPPER))
				.client(httpBuilder.build());
		return retrofitBuilder.build();
	}

	private static void configureSsl(OkHttpClient.Builder builder, AuthenticationInfo authenticationInfo)
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		Optional<X509TrustManager> trustManager = getCertificateTrustManager(authenticationInfo);
		// Without all-certificates trust the builder keeps the platform's default TLS setup.
		if (!trustManager.isPresent()) {
			return;
		}

		SSLContext sslContext = SSLContexts.createDefault();
		// Passing null key managers means no client certificate is offered.
		sslContext.init(null, new TrustManager[]{trustManager.get()}, new SecureRandom());
		builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager.get());
	}

	private static Optional<X509TrustManager> getCertificateTrustManager(AuthenticationInfo authenticationInfo) {
		if (authenticationInfo.isTrustAllCertificates()) {
			return Optional.of(new TrustAllCertificatesManager());
		}
		return Optional.empty();
	}

	private static void configureBasicAuth(OkHttpClient.Builder builder, AuthenticationInfo authenticationInfo) {
		// OkHttp calls this only after a 401 challenge, so the first request goes out without
		// credentials. Returning null when the rejected request already carried the same
		// credential stops OkHttp from retrying forever with credentials the server refused.
		builder.authenticator((route, response) -> {
			String credential = Credentials.basic(authenticationInfo.getUsername(),
					authenticationInfo.getPassword());
			if (credential.equals(response.request().header("Authorization"))) {
				return null;
			}
			return response.request().newBuilder()
					.header("Authorization", credential)
					.build();
		});
	}

	private static void configureUserAgent(OkHttpClient.Builder httpBuilder, List<String> melnevoServerUserAgents) {
		httpBuilder.addInterceptor(chain -> {
			Request originalRequest = chain.request();
			// header() replaces any User-Agent already set; the agents are joined by spaces, so
			// ["A/1", "B/2"] becomes "A/1 B/2".
			Request newRequest = originalRequest.newBuilder()
					.header("User-Agent", String.join(" ", melnevoServerUserAgents))
					.build();
			return chain.proceed(newRequest);
		});
	}

	private static void configureTimeouts(OkHttpClient.Builder httpBuilder) {
		// callTimeout limits the whole call, while read and write timeouts limit each single I/O
		// wait, so a slow but steady response still fails after 10 seconds in total.
		httpBuilder.connectTimeout(DEFAULT_TIMEOUT)
				.callTimeout(DEFAULT_TIMEOUT)
				.readTimeout(DEFAULT_TIMEOUT)
				.writeTimeout(DEFAULT_TIMEOUT);
	}

	private static JsonMapper.Builder defaultObjectMapperBuilder() {
		// These features let the parser accept non-standard JSON: trailing commas, unquoted field
		// names, single-quoted strings and Java-style comments.
		JsonFactory jsonFactory = JsonFactory.builder()
				.enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
				.enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
				.enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
				.enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
				.build();

		JsonMapper.Builder builder = JsonMapper.builder(jsonFactory);
		// The visibility settings apply to both reading and writing: getters, setters and creators
		// are ignored, and fields of any access level are used. Null fields are left out of
		// output, and unknown properties are skipped on input instead of failing.
		builder.addModule(new GuavaModule())
				.addModule(new JavaTimeModule())
				// Use fields of classes only for serialization
				.visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
				.serializationInclusion(JsonInclude.Include.NON_NULL)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		return builder;
	}

	/**
	 * Both check methods are empty, so any certificate chain passes; it is installed only when
	 * isTrustAllCertificates is set.
	 */
	private static class TrustAllCertificatesManager implements X509TrustManager {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) {
			// We trust all certificates
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) {
			// We trust all certificates
		}
	}

}
