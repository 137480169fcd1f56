/*
 * Asks the server which REST API versions it supports and returns them as a range. suppliers keys
 * a factory for the single implementation by version 6.7. That implementation sends a GET to the
 * version endpoint of the v6.7 API, parses the JSON into a DTO and converts its minimum and
 * maximum versions into a MelnevoVersionRange.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.dto.ServiceApiInfo58Dto;
import com.melnevo.ide.commons.client.impl.dto.MelnevoVersion10Dto;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the range of REST API versions the target Melnevo server supports.
 */
public sealed interface IGetServerSupportedApiVersionsServiceCall extends IServiceCall
		permits IGetServerSupportedApiVersionsServiceCall.V67 {

	static Map<MelnevoVersion, Supplier<IGetServerSupportedApiVersionsServiceCall>> suppliers(OkHttpClient okHttpClient,
			URI serverUrl) {
		return Map.of(
			new MelnevoVersion(6, 7), () -> new V67(okHttpClient, serverUrl)
		);
	}

	MelnevoVersionRange getServerSupportedApiVersions() throws NetworkExceptionBase;

	/** Implementation for Melnevo v6.7. */
	final class V67 extends OkHttpServiceCallBase implements IGetServerSupportedApiVersionsServiceCall {
		private V67(OkHttpClient okHttpClient, URI serverUrl) {
			super(okHttpClient, serverUrl);
		}

		@Override
		@SneakyThrows
		public MelnevoVersionRange getServerSupportedApiVersions() throws NetworkExceptionBase {
			HttpUrl url = api("v6.7").addPathSegments("version").build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();

			try (Response response = execute(request)) {
				ServiceApiInfo58Dto dto = parseJsonResponse(response, ServiceApiInfo58Dto.class);

				// The server's minimum becomes the first bound of the range and its maximum the
				// second, each converted separately.
				return new MelnevoVersionRange(
					convertVersionDto(dto.minApiVersion()),
					convertVersionDto(dto.maxApiVersion())
				);
			}
		}

		/**
		 * Copies major, minor and patch through the three-argument constructor, so the patch level
		 * is kept. The suppliers maps use only major and minor.
		 */
		private static MelnevoVersion convertVersionDto(MelnevoVersion10Dto versionDto) {
			return new MelnevoVersion(versionDto.major(), versionDto.minor(), versionDto.patch());
		}
	}
}
