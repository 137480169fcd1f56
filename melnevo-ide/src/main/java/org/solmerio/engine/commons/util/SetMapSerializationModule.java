/*
 * Jackson module that writes a SetMap as a JSON object mapping each key to its set, and reads such
 * an object back. Serializing copies the entries into a HashMap for the generator; deserializing
 * parses an untyped HashMap via the parser's codec and hands it to the SetMap constructor.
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
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * Sets serialization and deserialization of the following class:
 * <ul>
 * <li>{@link SetMap}
 * </ul>
 */
public class SetMapSerializationModule extends SimpleModule {

	private static final long serialVersionUID = 1L;

	/** Custom serializer */
	private static class SetMapSerializer<K, V> extends JsonSerializer<SetMap<K, V>> {
		@Override
		public void serialize(
				SetMap<K, V> value,
				JsonGenerator generator,
				SerializerProvider serializers) throws IOException {

			// A plain HashMap makes the codec use Jackson's ordinary map serializer, which writes
			// each set as a JSON array; writing the SetMap itself would select this serializer
			// again.
			HashMap<K, Set<V>> map = new HashMap<K, Set<V>>();
			for (Map.Entry<K, Set<V>> entry : value.entrySet()) {
				map.put(entry.getKey(), entry.getValue());

			}
			generator.writeObject(map);
		}
	}

	/** Custom Deserializer */
	private static class SetMapDeserializer extends JsonDeserializer<SetMap> {
		@SuppressWarnings("unchecked")
		@Override
		public SetMap deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {

			// Untyped binding turns each JSON array into a List, not a Set; this code passes those
			// lists to SetMap unconverted.
			HashMap root = parser.getCodec().readValue(parser, HashMap.class);
			return new SetMap(root);
		}
	}

	/**
	 * Package-private, so only code in this package can create the module.
	 */
	SetMapSerializationModule() {
		addSerializer(SetMap.class, new SetMapSerializer());
		addDeserializer(SetMap.class, new SetMapDeserializer());
	}
}
