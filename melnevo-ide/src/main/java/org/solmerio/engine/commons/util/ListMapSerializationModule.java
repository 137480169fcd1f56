/*
 * Jackson module that writes a ListMap as a JSON object mapping each key to its list, and reads
 * such an object back. Serializing copies the entries into a HashMap for the generator;
 * deserializing parses an untyped HashMap via the parser's codec and hands it to the ListMap
 * constructor.
 */
package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Sets serialization and deserialization of the following class:
 * <ul>
 * <li>{@link ListMap}
 * </ul>
 */
public class ListMapSerializationModule extends SimpleModule {

	private static final long serialVersionUID = 1L;

	/** Custom serializer */
	private static class ListMapSerializer<K, V> extends JsonSerializer<ListMap<K, V>> {
		@Override
		public void serialize(
				ListMap<K, V> value,
				JsonGenerator generator,
				SerializerProvider serializers) throws IOException {

			// A plain HashMap makes the codec use Jackson's ordinary map serializer; writing the
			// ListMap itself would select this serializer again.
			HashMap<K, List<V>> map = new HashMap<K, List<V>>();
			for (Map.Entry<K, List<V>> entry : value.entrySet()) {
				map.put(entry.getKey(), entry.getValue());

			}
			generator.writeObject(map);
		}
	}

	/** Custom Deserializer */
	private static class ListMapDeserializer extends JsonDeserializer<ListMap> {
		@SuppressWarnings("unchecked")
		@Override
		public ListMap deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {

			// Untyped binding gives String keys and List values, so {"a":[1,2]} arrives as key "a"
			// mapped to the list [1, 2].
			HashMap root = parser.getCodec().readValue(parser, HashMap.class);
			return new ListMap(root);
		}
	}

	/**
	 * Package-private, so only code in this package can create the module.
	 */
	ListMapSerializationModule() {
		addSerializer(ListMap.class, new ListMapSerializer());
		addDeserializer(ListMap.class, new ListMapDeserializer());
	}
}
