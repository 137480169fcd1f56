// Stand-in for the maker's library class org.solmerio.lib.commons.reflect.ReflectionUtils (not served by any
// registry): only the members this project calls.
package org.solmerio.lib.commons.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reflection helpers. */
public class ReflectionUtils {

	/** Returns whether the object is an {@link Iterable} or an array. */
	public static boolean isIterable(Object object) {
		return object instanceof Iterable || (object != null && object.getClass().isArray());
	}

	/** Returns the given {@link Iterable}, or the elements of the given array (primitive values boxed). */
	public static Iterable<?> asIterable(Object iterableOrArray) {
		if (iterableOrArray instanceof Iterable<?> iterable) {
			return iterable;
		}
		if (iterableOrArray instanceof Object[] array) {
			return Arrays.asList(array);
		}
		if (iterableOrArray != null && iterableOrArray.getClass().isArray()) {
			List<Object> elements = new ArrayList<>();
			for (int i = 0; i < Array.getLength(iterableOrArray); i++) {
				elements.add(Array.get(iterableOrArray, i));
			}
			return elements;
		}
		throw new IllegalArgumentException("Neither iterable nor array: " + iterableOrArray);
	}

	/** Returns all fields declared by the given class and its superclasses, the class's own first. */
	public static List<Field> getAllFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> clazz = type; clazz != null; clazz = clazz.getSuperclass()) {
			fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
		}
		return fields;
	}
}
