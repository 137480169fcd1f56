package com.melnevo.ide.commons.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.util.List;

/**
 * JSON utilities that configure {@link ObjectMapper} in the same way for all
 * conversions.
 *
 * <p>
 * All our {@link ObjectMapper}s:
 * </p>
 *
 * <ol>
 * <li>Register the {@link GuavaModule}, {@link JavaTimeModule} and
 * {@link ParameterNamesModule}.</li>
 *
 * <li>Use only fields for json de/serialization, regardless of their
 * visibility; getters, setters and other accessors are ignored.</li>
 *
 * <li>Allow strings of any length when reading.</li>
 * </ol>
 */
public class JsonUtils {
	/** Mapper that fails on unknown properties. */
	private static final ObjectMapper STRICT_MAPPER =
			defaultObjectMapperBuilder().enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

	/**
	 * In contrast to the {@link #STRICT_MAPPER}, this mapper will tolerate unknown fields.
	 */
	public static final ObjectMapper LENIENT_MAPPER =
			defaultObjectMapperBuilder().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

	/**
	 * Each call returns a new builder, so the two mappers differ only in the unknown-property
	 * setting.
	 */
	private static JsonMapper.Builder defaultObjectMapperBuilder() {
		JsonFactory jsonFactory = defaultJsonFactory();

		// Order matters: ALL is set to NONE first and FIELD to ANY afterwards. Reversed, the ALL
		// setting would also turn field detection off.
		return JsonMapper.builder(jsonFactory)
				.addModule(new GuavaModule())
				.addModule(new JavaTimeModule())
				.addModule(new ParameterNamesModule())
				.visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	}

	private static JsonFactory defaultJsonFactory() {
		// Lifts the default cap on string token length, so a very long JSON string value is read
		// instead of failing the parse.
		StreamReadConstraints streamReadConstraints =
				StreamReadConstraints.builder().maxStringLength(Integer.MAX_VALUE).build();
		return JsonFactory.builder().streamReadConstraints(streamReadConstraints).build();
	}

	/**
	 * Serializes the given object to Json with the {@link ObjectMapper} in the STRICT_MODE configuration.
	 */
	public static String serialize(Object object) throws IOException {
		// FAIL_ON_UNKNOWN_PROPERTIES only affects reading, so the output is the same as
		// LENIENT_MAPPER would produce.
		return STRICT_MAPPER.writeValueAsString(object);
	}

	/**
	 * Deserializes the given string as the given type from Json with the leniency setup of the {@link ObjectMapper} in
	 * the LENIENT_MODE configuration. In contrast to STRICT_MODE, this tolerates unknown fields.
	 */
	public static <T> T deserializeFromJsonLenient(String json, Class<T> expectedClass)
			throws IOException {
		return LENIENT_MAPPER.readValue(json, getJavaType(expectedClass));
	}

	/**
	 * Deserializes the given string as the given type from Json with the leniency setup of the {@link ObjectMapper} in
	 * the STRICT_MODE configuration.
	 */
	public static <T> T deserializeFromJsonStrict(String json, Class<T> expectedClass)
			throws IOException {
		return STRICT_MAPPER.readValue(json, getJavaType(expectedClass));
	}

	/**
	 * Deserializes the given string as the given type from Json with the leniency setup of the {@link ObjectMapper} in
	 * the STRICT_MODE configuration.
	 */
	public static <T> T deserializeFromJsonStrict(String json, JavaType expectedClass)
			throws IOException {
		return STRICT_MAPPER.readValue(json, expectedClass);
	}

	private static <T> JavaType getJavaType(Class<T> resultClass) {
		// A JavaType depends only on the class, not on the unknown-property setting, so it is also
		// used with LENIENT_MAPPER.
		return STRICT_MAPPER.constructType(resultClass);
	}

	/**
	 * Returns a {@link JavaType} object associated to a list of elements of type resultClass.
	 */
	public static <T> JavaType getJavaListType(Class<T> resultClass) {
		// For example, getJavaListType(Foo.class) yields List<Foo>, which can be passed to
		// deserializeFromJsonStrict(String, JavaType).
		return STRICT_MAPPER.getTypeFactory().constructCollectionType(List.class, resultClass);
	}
}
