package com.melnevo.ide.commons.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;

/**
 * XML utilities that configure the {@link XmlMapper} in the same way as {@link JsonUtils} does for JSON: only fields
 * are (de)serialized, regardless of their visibility, and unknown elements are tolerated when reading.
 */
public final class XmlUtils {

	private static final XmlMapper MAPPER = XmlMapper.builder()
			.addModule(new GuavaModule())
			.addModule(new ParameterNamesModule())
			.visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.build();

	private XmlUtils() {
	}

	/** Serializes the given object to XML. */
	public static String serializeToXML(Object object) throws IOException {
		return MAPPER.writeValueAsString(object);
	}

	/** Deserializes the given XML as the given type. */
	public static <T> T deserializeFromXML(String xml, Class<T> expectedClass) throws IOException {
		return MAPPER.readValue(xml, expectedClass);
	}

	/** Deserializes the given XML as the given type, e.g. a collection type. */
	public static <T> T deserializeFromXML(String xml, JavaType expectedType) throws IOException {
		return MAPPER.readValue(xml, expectedType);
	}
}
