// Stand-in for the maker's library class org.solmerio.engine.commons.util.JsonUtils (not served by any registry):
// only the members this project calls.
package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.solmerio.engine.core.core.SolmeRioException;

/** JSON (de)serialization with Jackson. */
public final class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	private JsonUtils() {
		// utility class
	}

	/** Serializes the object to a JSON string. */
	public static String serializeToJSON(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Could not serialize " + object.getClass().getName(), e);
		}
	}

	/** Reads an object of the given type from the JSON string. */
	public static <T> T deserializeFromJson(String json, Class<T> type) throws SolmeRioException {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new SolmeRioException("Could not deserialize " + type.getName() + ": " + e.getMessage(), e);
		}
	}
}
