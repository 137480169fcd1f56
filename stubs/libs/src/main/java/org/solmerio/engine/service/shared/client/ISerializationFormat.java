// Stand-in for the maker's library interface org.solmerio.engine.service.shared.client.ISerializationFormat (not
// served by any registry): only the members this project calls.
package org.solmerio.engine.service.shared.client;

import java.io.IOException;

/** How the body of a request is written, and its media type. */
public interface ISerializationFormat<T> {

	/** Returns the value of the Content-Type header. */
	String getMediaType();

	/** Writes the request body. */
	String serialize(T value) throws IOException;

	/** Writes the value as XML. */
	static <T> ISerializationFormat<T> toXml() {
		return new ISerializationFormat<>() {
			@Override
			public String getMediaType() {
				return "application/xml";
			}

			@Override
			public String serialize(T value) throws IOException {
				return ServiceClientUtils.XML_MAPPER.writeValueAsString(value);
			}
		};
	}

	/** Writes the value as JSON. */
	static <T> ISerializationFormat<T> toJson() {
		return new ISerializationFormat<>() {
			@Override
			public String getMediaType() {
				return "application/json";
			}

			@Override
			public String serialize(T value) throws IOException {
				return ServiceClientUtils.JSON_MAPPER.writeValueAsString(value);
			}
		};
	}

	/** Sends the text as it is. */
	static ISerializationFormat<String> asPlainText() {
		return new ISerializationFormat<>() {
			@Override
			public String getMediaType() {
				return "text/plain";
			}

			@Override
			public String serialize(String value) {
				return value;
			}
		};
	}
}
