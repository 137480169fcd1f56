// Stand-in for the maker's library class org.solmerio.engine.service.shared.client.ServiceClientUtils (not served by
// any registry): only the members this project calls.
package org.solmerio.engine.service.shared.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

/** Creates the HTTP clients for service calls. */
public class ServiceClientUtils {

	/** Mapper for XML bodies. */
	static final ObjectMapper XML_MAPPER = new XmlMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** Mapper for JSON bodies. */
	static final ObjectMapper JSON_MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Returns a client using the timeout of the details for connecting and reading, and sending the user name and
	 * password as basic authentication (if a user name is given).
	 *
	 * @throws ServiceCallException if the server URL is no absolute http(s) URL
	 */
	public static CloseableHttpClient getHttpClient(ServerDetails serverDetails) throws ServiceCallException {
		String url = serverDetails.getUrl();
		try {
			URI uri = new URI(url);
			if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
				throw new ServiceCallException("Not an http(s) URL: " + url);
			}
		} catch (java.net.URISyntaxException | NullPointerException e) {
			throw new ServiceCallException("Invalid server URL: " + url, e);
		}
		int timeoutMillis = serverDetails.getTimeoutSeconds() * 1000;
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeoutMillis)
				.setConnectionRequestTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).build();
		List<Header> headers = new ArrayList<>();
		if (serverDetails.getUsername() != null) {
			String credentials = serverDetails.getUsername() + ":"
					+ (serverDetails.getPassword() == null ? "" : serverDetails.getPassword());
			headers.add(new BasicHeader(HttpHeaders.AUTHORIZATION,
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))));
		}
		return HttpClients.custom().setDefaultRequestConfig(config).setDefaultHeaders(headers).useSystemProperties()
				.build();
	}
}
