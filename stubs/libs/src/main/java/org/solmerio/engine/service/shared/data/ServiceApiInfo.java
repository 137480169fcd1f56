// Stand-in for the maker's library class org.solmerio.engine.service.shared.data.ServiceApiInfo (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The service API version a server speaks. As XML/JSON: {@code apiVersion}. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceApiInfo {

	@JsonProperty("apiVersion")
	private final int apiVersion;

	/** Creates the info. */
	@JsonCreator
	public ServiceApiInfo(@JsonProperty("apiVersion") int apiVersion) {
		this.apiVersion = apiVersion;
	}

	/** Returns the API version number. */
	public int getApiVersion() {
		return apiVersion;
	}
}
