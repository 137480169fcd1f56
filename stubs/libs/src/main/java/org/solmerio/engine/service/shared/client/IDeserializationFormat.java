// Stand-in for the maker's library interface org.solmerio.engine.service.shared.client.IDeserializationFormat (not
// served by any registry): only the members this project calls.
package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.util.List;

/** How the body of a server answer is read, and which media type is asked for. */
public interface IDeserializationFormat<T> {

	/** Returns the value of the Accept header. */
	String getAcceptedMediaType();

	/** Reads the answer body. */
	T deserialize(String body) throws IOException;

	/** Reads an XML body into the given type. */
	static <T> IDeserializationFormat<T> fromXml(Class<T> type) {
		return new IDeserializationFormat<>() {
			@Override
			public String getAcceptedMediaType() {
				return "application/xml";
			}

			@Override
			public T deserialize(String body) throws IOException {
				return ServiceClientUtils.XML_MAPPER.readValue(body, type);
			}
		};
	}

	/** Reads a JSON array body into a list of the given element type. */
	static <T> IDeserializationFormat<List<T>> fromJsonList(Class<T> elementType) {
		return new IDeserializationFormat<>() {
			@Override
			public String getAcceptedMediaType() {
				return "application/json";
			}

			@Override
			public List<T> deserialize(String body) throws IOException {
				return ServiceClientUtils.JSON_MAPPER.readValue(body, ServiceClientUtils.JSON_MAPPER.getTypeFactory()
						.constructCollectionType(List.class, elementType));
			}
		};
	}

	/** Takes a text/plain body as it is. */
	static IDeserializationFormat<String> asPlainText() {
		return plainText("text/plain");
	}

	/** Takes a body of any media type as text. */
	static IDeserializationFormat<String> asUnspecifiedPlainText() {
		return plainText("*/*");
	}

	/** Takes the body as it is, asking for the given media type. */
	private static IDeserializationFormat<String> plainText(String mediaType) {
		return new IDeserializationFormat<>() {
			@Override
			public String getAcceptedMediaType() {
				return mediaType;
			}

			@Override
			public String deserialize(String body) {
				return body;
			}
		};
	}
}
