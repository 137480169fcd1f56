package org.solmerio.engine.commons.util;

import com.melnevo.commons.lang.ToStringHelpers;

import java.lang.reflect.AnnotatedArrayType;
import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionMap;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class to support annotation @Nullable. It checks, if all objects reachable by a
 * certain object are annotated with @Nullable if they are null.
 */
public class NullableFieldValidator {

	/**
	 * Validates that all fields reachable from the given object are non-null or
	 * annotated with @Nullable.
	 *
	 * @param queryContent if empty, no check is performed. Otherwise the whole query
	 *                     is added to the error message.
	 * @return the parsedObject for convenience
	 */
	public static <T> T ensureAllFieldsNonNull(T parsedObject, String queryContent) throws JsonSerializationException {
		// A null or empty query skips the whole check and returns the object unchanged.
		if (StringUtils.isEmpty(queryContent)) {
			// do not perform check, if we don't have a query string
			return parsedObject;
		}

		try {
			return ensureAllFieldsNonNull(parsedObject);
		} catch (JsonSerializationException e) {
			// The rethrown exception keeps the original as its cause and appends the query to its
			// message.
			throw new JsonSerializationException(e.getMessage() + "\nQuery: " + queryContent, e);
		}
	}

	/**
	 * Validates that all fields reachable from the given object are non-null or
	 * annotated with @Nullable.
	 *
	 * @return the parsedObject for convenience
	 */
	public static <T> T ensureAllFieldsNonNull(T parsedObject) throws JsonSerializationException {
		if (parsedObject == null) {
			throw createNullObjectException(null, "whole object");
		}
		Deque<Object> objectsToCheck = new ArrayDeque<>();
		// A top-level iterable has no field to name in an error, so its null elements are dropped
		// rather than reported. Nested iterables are flattened.
		if (ReflectionUtils.isIterable(parsedObject)) {
			objectsToCheck.addAll(checkTopLevelIterableAndGetContainedFields(parsedObject));
		} else {
			objectsToCheck.push(parsedObject);
		}
		IdentityHashSet<Object> visitedObjects = new IdentityHashSet<>();
		while (!objectsToCheck.isEmpty()) {
			// Pop takes from the head while addAll appends at the tail, so objects are checked
			// breadth first; push on the root only matters when the deque is empty.
			Object objectToCheck = objectsToCheck.pop();
			// Identity comparison ends cycles and still checks equal but distinct instances
			// separately.
			if (!visitedObjects.add(objectToCheck)) {
				// check already performed.
				continue;
			}
			objectsToCheck.addAll(checkObjectAndGetReferencedFields(objectToCheck));
		}
		return parsedObject;
	}

	/** Creates the exception reporting a null value in the given part of the object. */
	private static <T> JsonSerializationException createNullObjectException(T object, String checkedPart) {
		return new JsonSerializationException(
				"The query contained input that would have been deserialized to null (" + checkedPart
						+ ").\nResulting object: " + ToStringHelpers.toReflectiveStringHelper(object)
						+ " - Missing @Nullable annotation?");
	}

	/**
	 * Checks all fields in given object and returns list of found nested objects.
	 * If no error occurs and <code>null</code> is found as a field or within a list referenced by the field,
	 * it checks, whether the field or list is annotated with @Nullable.
	 * If this is not the case, an exception is thrown.
	 */
	private static List<Object> checkObjectAndGetReferencedFields(Object objectToCheck)
			throws JsonSerializationException {
		List<Object> referencedObjects = new ArrayList<>();
		for (Field field : ReflectionUtils.getAllFields(objectToCheck.getClass())) {

			// ignore all fields that are ignored in serialization
			if (JsonUtils.isNotSerialized(field) || fieldMaySkipNullCheck(field)) {
				continue;
			}

			// Private fields must be made accessible before they can be read.
			field.setAccessible(true);
			try {
				Object referencedObject = field.get(objectToCheck);
				if (referencedObject == null) {
					throw createNullObjectException(objectToCheck, "at field " + field.getName());
				} else {
					if (referencedObject instanceof CollectionMap) {
						// non-null values/keys in maps are also referenced, so we check them, too.
						referencedObjects.addAll(checkKeysAndValuesOfCollectionMap((CollectionMap<?, ?, ?>) referencedObject));
					} else if (ReflectionUtils.isIterable(referencedObject)) {
						// Element nullability comes from the type-use annotation on the element
						// type, for example List<@Nullable String>, not from the annotation on the
						// field.
						boolean reportNullObjects = !isElementTypeNullable(field);
						referencedObjects.addAll(checkIterableAndGetContainedFields(referencedObject, field.getName(), reportNullObjects));
						// The iterable itself is not queued; only its non-null elements are.
						continue;
					}

					// Only values declared with a type whose package name contains "melnevo" or
					// "solmerio" are descended into. JDK and third-party objects are never walked.
					// The null check covers types that have no package.
					if (field.getType().getPackage() != null
							&& StringUtils.containsOneOf(field.getType().getPackage().getName(), "melnevo",
							"solmerio")) {
						referencedObjects.add(referencedObject);
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// Reflection failures are reported as serialization errors.
				throw new JsonSerializationException("Could not access field", e);
			}
		}
		return referencedObjects;
	}

	/**
	 * Checks whether the field is a collection or an array and checks whether the content of it is nullable or
	 * not.
	 */
	private static boolean isElementTypeNullable(Field field) {
		AnnotatedType annotatedType = field.getAnnotatedType();
		// Only the first type argument is consulted. For Map<K, @Nullable V> this is K, so the
		// result would be false.
		if (annotatedType instanceof AnnotatedParameterizedType) {
			AnnotatedType annotatedActualTypeArgument = ((AnnotatedParameterizedType) annotatedType)
					.getAnnotatedActualTypeArguments()[0];
			return annotatedActualTypeArgument.isAnnotationPresent(Nullable.class);
		} else if (annotatedType instanceof AnnotatedArrayType) {
			AnnotatedType annotatedComponentType = ((AnnotatedArrayType) annotatedType)
					.getAnnotatedGenericComponentType();
			return annotatedComponentType.isAnnotationPresent(Nullable.class);
		}
		// Raw types and other declared types treat their elements as non-nullable.
		return false;
	}

	/** Unpacks nested arrays/iterables and returns their non-null content. */
	private static List<Object> checkTopLevelIterableAndGetContainedFields(Object arrayOrIterable) {
		List<Object> containedObjects = new ArrayList<>();
		// Recursion into nested iterables has no visited set, so it relies on the nesting being
		// finite.
		for (Object containedObject : ReflectionUtils.asIterable(arrayOrIterable)) {
			// we do not have any field which to report in case of collection content, so we just skip this case.
			if (containedObject == null) {
				continue;
			}

			if (ReflectionUtils.isIterable(containedObject)) {
				containedObjects.addAll(checkTopLevelIterableAndGetContainedFields(containedObject));
			} else {
				containedObjects.add(containedObject);
			}
		}
		return containedObjects;
	}

	/**
	 * Returns keys and values of the given collection map. Does not check the
	 * validity of null-references here.
	 */
	private static List<Object> checkKeysAndValuesOfCollectionMap(
			CollectionMap<?, ?, ?> collectionMapReference) {
		List<Object> containedObjects = new ArrayList<>(collectionMapReference.getKeys());
		containedObjects.addAll(collectionMapReference.getValues());
		return containedObjects;
	}

	/**
	 * Returns the non-null elements contained in the given iterable or array. A null element causes an
	 * exception if <code>reportNullObjects</code> is set.
	 */
	private static List<Object> checkIterableAndGetContainedFields(Object arrayOrIterable, String checkedField, boolean reportNullObjects) throws JsonSerializationException {
		List<Object> containedObjects = new ArrayList<>();
		for (Object containedObject : ReflectionUtils.asIterable(arrayOrIterable)) {

			if (containedObject == null) {
				if (reportNullObjects) {
					// The reported object is the collection that holds the null, not the object
					// that owns the field.
					throw createNullObjectException(arrayOrIterable, "at field " + checkedField);
				}

				// null elements are allowed here, so they are skipped
				continue;
			}

			containedObjects.add(containedObject);
		}
		return containedObjects;
	}

	/**
	 * Determines if the given field must not be checked for null related errors.
	 * Returns <code>true</code> if
	 * <ul>
	 * <li>it is <code>Nullable</code> or</li>
	 * <li>it is primitive (cannot be <code>null</code>) or</li>
	 * <li>contains an <code>$</code> in the name e.g. it is a reference to an
	 * inner/anonymous class.</li>
	 * </ul>
	 * Returns <code>false</code> if the field should be examined.
	 */
	private static boolean fieldMaySkipNullCheck(Field field) {
		// The && binds tighter than ||, so the HashMap$Node clause is a single alternative.
		// Without it, the null "next" at the end of every bucket chain would be reported.
		return field.getType().isPrimitive() || field.getAnnotatedType().isAnnotationPresent(Nullable.class)
				|| field.getName().contains("$")
				// special casing for the next reference of HashMap nodes
				|| field.getType().getName().equals("java.util.HashMap$Node") && field.getName().equals("next");
	}
}
