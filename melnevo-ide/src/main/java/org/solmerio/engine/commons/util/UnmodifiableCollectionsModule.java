package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * This module registers deserializers for all unmodifiable interfaces of the
 * SolmeRio library to be able to deserialize instance of these types.
 */
public class UnmodifiableCollectionsModule extends SimpleModule {

	/** Version number for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Generic deserializer for an unmodifiable collection. The concrete type
	 * is created by the supplied transformer function. In case the deserialized collection
	 * requires a converted element type, the deserializer supports generic type
	 * information and must be configured using {@link #createContextual}.
	 */
	private static class UnmodifiableCollectionDeserializer<T, C extends UnmodifiableCollection<T>>
			extends JsonDeserializer<C> implements ContextualDeserializer {

		/**
		 * Type of elements supported by the deserialized collection. Must be
		 * <code>null</code> for collections without generic type information.
		 */
		private final JavaType elementType;

		/**
		 * Converter converting the deserialized mutable collection to the
		 * resulting unmodifiable collection.
		 */
		private final Function<Collection<T>, C> unmodifiableTransformer;

		/**
		 * Creates deserializer. This constructor should only be used in the
		 * {@link #createContextual} method to configure a deserializer with the
		 * correct element type. This is only required if the collection uses
		 * generic type information.
		 */
		private UnmodifiableCollectionDeserializer(JavaType elementType,
				Function<Collection<T>, C> unmodifiableTransformer) {
			this.elementType = elementType;
			this.unmodifiableTransformer = unmodifiableTransformer;
		}

		/**
		 * Creates the deserializer. This method is only required for deserializing
		 * collections without a specific element type. For collections with a
		 * specific element type, use {@link #createContextual} to create a configured
		 * deserializer.
		 */
		public static <T, C extends UnmodifiableCollection<T>> UnmodifiableCollectionDeserializer<T, C> of(Function<Collection<T>, C> unmodifiableTransformer) {
			// The element type is null here. Jackson calls createContextual before deserializing
			// and uses the configured instance it returns.
			return new UnmodifiableCollectionDeserializer<>(null, unmodifiableTransformer);
		}

		@Override
		public C deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
			// JSON is first read into an ArrayList of the element type, then handed to the
			// transformer.
			Collection<T> intermediate = ctxt.readValue(parser, ctxt.getTypeFactory()
					.constructCollectionLikeType(ArrayList.class, this.elementType));
			return unmodifiableTransformer.apply(intermediate);
		}

		@Override
		public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {

			JavaType propertyType = getPropertyType(ctxt, property);
			// containedType(0) is the element type argument, for example String for
			// UnmodifiableList<String>. It is null when the property type is raw.
			return new UnmodifiableCollectionDeserializer<>(propertyType.containedType(0),
					this.unmodifiableTransformer);
		}

		/**
		 * Retrieves the type of the property for which the deserializer is
		 * configured. If no property exists, the context type is returned.
		 */
		private static JavaType getPropertyType(DeserializationContext ctxt, BeanProperty property) {
			if (property == null) {
				// A root value has no property, so the type requested from the context is used
				// instead.
				return ctxt.getContextualType();
			}
			return property.getType();
		}
	}

	/** Deserializer for {@link UnmodifiableMap} objects. */
	private static class UnmodifiableMapDeserializer<K, V> extends JsonDeserializer<UnmodifiableMap<K, V>>
			implements ContextualDeserializer {

		/**
		 * Type of keys supported by the deserialized collection. Must be
		 * <code>null</code> for maps without generic type information.
		 */
		private final JavaType keyType;

		/**
		 * Type of values supported by the deserialized collection. Must be
		 * <code>null</code> for maps without generic type information.
		 */
		private final JavaType valueType;

		/** Creates deserializer. */
		private UnmodifiableMapDeserializer(JavaType keyType, JavaType valueType) {
			this.keyType = keyType;
			this.valueType = valueType;
		}

		/**
		 * Creates deserializer without generic type information. To add generic type
		 * information, {@link #createContextual} must be called.
		 */
		public static <K, V> UnmodifiableMapDeserializer<K, V> create() {
			return new UnmodifiableMapDeserializer<>(null, null);
		}

		@Override
		public UnmodifiableMap<K, V> deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {

			LinkedHashMap<K, V> root = ctxt.readValue(parser,
					ctxt.getTypeFactory().constructMapType(LinkedHashMap.class, this.keyType, this.valueType));
			// LinkedHashMap keeps the key order of the JSON input.
			return CollectionUtils.asUnmodifiable(root);
		}

		@Override
		public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {

			JavaType mapType = UnmodifiableCollectionDeserializer.getPropertyType(ctxt, property);
			// Index 0 is the key type and index 1 the value type. For UnmodifiableMap<String,
			// Integer> these are String and Integer.
			return new UnmodifiableMapDeserializer<>(mapType.containedType(0), mapType.containedType(1));
		}
	}

	/** Default constructor. */
	public UnmodifiableCollectionsModule() {
		// Each interface is registered separately, because the deserializer is looked up by the
		// declared type.
		this.addDeserializer(UnmodifiableCollection.class, createUnmodifiableCollectionDeserializer());
		this.addDeserializer(UnmodifiableList.class, createUnmodifiableListDeserializer());
		this.addDeserializer(UnmodifiableSet.class, createUnmodifiableSetDeserializer());
		this.addDeserializer(UnmodifiableMap.class, UnmodifiableMapDeserializer.create());
	}

	/** Creates a {@link UnmodifiableCollection} deserializer. */
	private static <T> @NonNull UnmodifiableCollectionDeserializer<T, UnmodifiableCollection<T>> createUnmodifiableCollectionDeserializer() {
		// The intermediate ArrayList is passed to the transformer as it is.
		return UnmodifiableCollectionDeserializer.of(CollectionUtils::asUnmodifiable);
	}

	/** Creates a {@link UnmodifiableList} deserializer. */
	private static <T> @NonNull UnmodifiableCollectionDeserializer<T, UnmodifiableList<T>> createUnmodifiableListDeserializer() {
		return UnmodifiableCollectionDeserializer
				.of(collection -> CollectionUtils.asUnmodifiable(new ArrayList<>(collection)));
	}

	/** Creates a {@link UnmodifiableSet} deserializer. */
	private static <T> @NonNull UnmodifiableCollectionDeserializer<T, UnmodifiableSet<T>> createUnmodifiableSetDeserializer() {
		return UnmodifiableCollectionDeserializer
				.of(collection -> CollectionUtils.asUnmodifiable(new LinkedHashSet<>(collection)));
	}
}
