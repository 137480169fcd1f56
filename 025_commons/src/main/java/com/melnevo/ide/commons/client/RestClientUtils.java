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

	private static final Logger LOGGER = LogManager.getLogger(RestClientUtils.class);

	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);

	public static final ObjectMapper OBJECT_MAPPER = defaultObjectMapperBuilder().build();

	/**
	 * Executes an HTTP request against the given retrofit service api and returns the response. If it was not
	 * possible to reach Melnevo, the corresponding exception is thrown. Unsuccessful responses are returned as they
	 * are.
	 *
	 * @param client          The {@link Retrofit} object to create the elements of the actual call.
	 * @param apiClass        The api that handles the requests.
	 * @param serviceCall     The actual call to be made. This {@link Function} is used to reference the actual method
	 *                        of the request and to execute it with the given parameters.
	 * @param <A>             The type of the api.
	 * @param <R>             The result type expected on success.
	 * @return The response of the call.
	 * @throws NetworkExceptionBase If the request could not be executed, the cause is wrapped into the {@link NetworkExceptionBase}.
	 */
	public static <A, R> Response<R> request(Retrofit client, Class<A> apiClass,
			Function<A, Call<R>> serviceCall) throws NetworkExceptionBase {
		A api = client.create(apiClass);
		Call<R> call = serviceCall.apply(api);
		try {
			return call.execute();
		} catch (IOException e) {
			throw new MelnevoUnreachableException(call.request().url().uri(), e);
		}
	}

	/**
	 * Returns the URL of the request that this response originated from. This can be helpful when dealing with aliases,
	 * for example.
	 */
	public static <T> URI getRequestUri(Response<T> response) {
		return response.raw().request().url().uri();
	}

	/**
	 * Returns the error body of the given response as String if there exists an error body. Ensures that the body is
	 * closed after reading it.
	 *
	 * @param <T> The expected success result type of the response.
	 * @throws IllegalArgumentException if the given response is successful.
	 */
	public static <T> @Nullable String getErrorBodyAsString(Response<T> response) {
		Preconditions.checkArgument(!response.isSuccessful(),
				"Error body can only be accessed if the response was not successful.");
		try (ResponseBody errorBody = response.errorBody()) {
			if (errorBody == null) {
				return null;
			}
			return errorBody.string();
		} catch (IOException e) {
			LOGGER.error("Could not read body from error response", e);
		}
		return null;
	}

	/**
	 * Performs a polling operation against Melnevo, e.g. checking for the completion of an upload
	 *
	 * @param operation            Operation performed against Melnevo. Repetition is aborted when the operation
	 *                                does not return {@link Optional#empty()}.
	 * @param pollingInterval         Interval between polling requests.
	 * @param pollingIntervalUnit             Unit for polling interval.
	 * @param <T>                  Return type of operation
	 * @return Result of operation.
	 * @throws NetworkExceptionBase If unable to reach Melnevo.
	 * @throws InterruptedException If polling is interrupted
	 */
	public static <T> T pollRepeatedly(IServiceCallOperation<Optional<T>> operation, long pollingInterval,
			TimeUnit pollingIntervalUnit) throws NetworkExceptionBase, InterruptedException {
		long intervalWaitMs = pollingIntervalUnit.toMillis(pollingInterval);
		while (true) {
			Optional<T> result;
			Thread.sleep(intervalWaitMs);

			result = operation.perform();
			if (result.isPresent()) {
				return result.get();
			}
		}
	}

	/**
	 * Creates a {@link Retrofit} http client that supports JSON and Text converters, allows passing authentication
	 * information, and sets the user agent header to the given user agents.
	 */
	@SuppressWarnings("checkstyle:SummaryJavadoc")
	public static Retrofit createRetrofitClient(String serverUrl, AuthenticationInfo authenticationInfo,
			List<String> userAgents) {
		OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
		try {
			configureSsl(httpBuilder, authenticationInfo);
			configureBasicAuth(httpBuilder, authenticationInfo);
			configureUserAgent(httpBuilder, userAgents);
			configureTimeouts(httpBuilder);
		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
			throw new IllegalStateException("Error creating HTTP client: " + e.getMessage(), e);
		}

		Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
		retrofitBuilder.baseUrl(serverUrl).addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(JacksonConverterFactory.create(OBJECT_MAPPER)).client(httpBuilder.build());
		return retrofitBuilder.build();
	}

	private static void configureSsl(OkHttpClient.Builder builder, AuthenticationInfo authenticationInfo)
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		Optional<X509TrustManager> trustManager = getCertificateTrustManager(authenticationInfo);
		if (!trustManager.isPresent()) {
			return;
		}

		SSLContext sslContext = SSLContexts.createDefault();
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
		builder.authenticator((route, response) -> {
			String credential = Credentials.basic(authenticationInfo.getUsername(), authenticationInfo.getPassword());
			if (credential.equals(response.request().header("Authorization"))) {
				return null;
			}
			return response.request().newBuilder().header("Authorization", credential).build();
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

	private static void configureTimeouts(OkHttpClient.Builder builder) {
		builder.connectTimeout(DEFAULT_TIMEOUT).callTimeout(DEFAULT_TIMEOUT).readTimeout(DEFAULT_TIMEOUT)
				.writeTimeout(DEFAULT_TIMEOUT);
	}

	private static JsonMapper.Builder defaultObjectMapperBuilder() {
		JsonFactory jsonFactory = JsonFactory.builder()
				.enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
				.enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
				.enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
				.enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
				.build();

		JsonMapper.Builder builder = JsonMapper.builder(jsonFactory)
				.addModule(new GuavaModule())
				.addModule(new JavaTimeModule())
				.visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
				.serializationInclusion(JsonInclude.Include.NON_NULL)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		return builder;
	}

	private static class TrustAllCertificatesManager implements X509TrustManager {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) {
		}
	}
}
