/*
 * Asks a server whether it holds a valid license by reading its plain-text health-check reply.
 * suppliers maps version 6.7 to a factory for V67, which sends a GET to the v6.7 health-check path
 * and returns true when the text matches a valid-license status.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public sealed interface IHasValidLicenseServiceCall extends IServiceCall permits IHasValidLicenseServiceCall.V67 {

	boolean hasValidLicense() throws NetworkExceptionBase;

	static Map<MelnevoVersion, Supplier<IHasValidLicenseServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		return Map.of(new MelnevoVersion(6, 7), () -> new V67(client, serverUrl));
	}

	/** Melnevo 6.7+ */
	final class V67 extends OkHttpServiceCallBase implements IHasValidLicenseServiceCall {

		/**
		 * With DOTALL and the surrounding .*, matches() succeeds when either phrase appears
		 * anywhere in a multi-line body, in any letter case, so a warning about near expiry still
		 * counts as valid.
		 */
		private static final Pattern VALID_LICENSE_HEALTH_STATUS = Pattern.compile(
				".*(LICENSE OK|License Warning: License will expire in less than).*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public boolean hasValidLicense() throws NetworkExceptionBase {
			HttpUrl url = api("v6.7").addPathSegments("health-check").build();
			Request request = httpGetRequest(url, TEXT_PLAIN).build();
			try (Response response = execute(request)) {
				String dto = parsePlainTextResponse(response);
				return VALID_LICENSE_HEALTH_STATUS.matcher(dto).matches();
			}
		}
	}
}
