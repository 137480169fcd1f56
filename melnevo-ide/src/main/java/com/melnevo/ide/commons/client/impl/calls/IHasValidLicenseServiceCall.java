package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Returns whether the Melnevo server has a valid license.
 */
public sealed interface IHasValidLicenseServiceCall extends IServiceCall
		permits IHasValidLicenseServiceCall.V67 {

	/**
	 * @return true if the server has a valid license, false otherwise.
	 */
	boolean hasValidLicense() throws NetworkExceptionBase;

	/**
	 * The available implementations, keyed by the minimum Melnevo version they work for.
	 */
	static Map<MelnevoVersion, Supplier<IHasValidLicenseServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		// Only one implementation exists, so every server from 6.7 on uses V67.
		return Map.of(new MelnevoVersion(6, 7), () -> new V67(client, serverUrl));
	}

	/**
	 * {@link IHasValidLicenseServiceCall} implementation for Melnevo version 6.7 or newer.
	 */
	final class V67 extends OkHttpServiceCallBase implements IHasValidLicenseServiceCall {

		/**
		 * matches() must cover the whole health text, hence the leading and trailing ".*". DOTALL
		 * lets them span line breaks in a multi-line report. A near-expiry warning still counts as
		 * a valid license.
		 */
		private static final Pattern VALID_LICENSE_HEALTH_STATUS =
				Pattern.compile(".*(LICENSE OK|License Warning: License will expire in less than).*",
						Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public boolean hasValidLicense() throws NetworkExceptionBase {
			HttpUrl url = api("v6.7").addPathSegments("health-check").build();
			Request request = httpGetRequest(url, TEXT_PLAIN).build();
			try (Response response = execute(request)) {
				// Any other text, including an empty body, yields false.
				Matcher matcher = VALID_LICENSE_HEALTH_STATUS.matcher(parsePlainTextResponse(response));
				return matcher.matches();
			}
		}
	}
}
