package com.melnevo.ide.commons.lang;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.collect.Iterables;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Utility methods providing {@link ToStringHelper} functionality.
 */
public class IdeToStringHelpers {

	/**
	 * Builds a reflection-based default {@link ToStringHelper}. If {@code self} is an array or an {@link Iterable},
	 * the toStringHelper will include its elements. This builder arguably does not provide very meaningful toString
	 * functionality, so please only use it as a fallback.
	 */
	@SuppressWarnings("null:argument")
	public static ToStringHelper toReflectiveStringHelper(Object self) {
		// A null self yields a helper named "null" with no values, instead of failing on getClass.
		if (self == null) {
			return MoreObjects.toStringHelper("null");
		}
		ToStringHelper helper = MoreObjects.toStringHelper(self);
		Class<?> clazz = self.getClass();
		if (clazz.isArray()) {
			return addArrayElements(helper, self);
		} else if (Iterable.class.isAssignableFrom(clazz)) {
			// Iterables are copied into an array so they share the array path. Each element is
			// added with its own toString.
			Object[] array = Iterables.toArray((Iterable<?>) self, Object.class);
			return addArrayElements(helper, array);
		} else {
			return addInstanceFields(helper, self);
		}
	}

	private static ToStringHelper addArrayElements(ToStringHelper helper, Object array) {
		int length = Array.getLength(array);
		for (int i = 0; i < length; i++) {
			Object element = Array.get(array, i);
			helper.addValue(element);
		}
		return helper;
	}

	private static ToStringHelper addInstanceFields(ToStringHelper helper, Object instance) {
		List<Field> allDeclaredFields = getAllProperInstanceFields(instance);
		// Sorting by name makes the output order independent of reflection order. A field shadowed
		// in a superclass appears once per declaring class.
		allDeclaredFields.sort(Comparator.comparing(Field::getName));
		for (Field field : allDeclaredFields) {
			try {
				field.setAccessible(true);
				String name = field.getName();
				Object value = field.get(instance);
				helper.add(name, value);
			} catch (RuntimeException | IllegalAccessException ignored) {
				// inaccessible fields are left out
			}
		}
		return helper;
	}

	private static List<Field> getAllProperInstanceFields(Object instance) {
		List<Field> declaredFields = new ArrayList<>();
		Class<?> clazz = instance.getClass();
		// This walks every class up to Object and keeps only non-static, non-synthetic fields.
		// Synthetic fields, such as an inner class's reference to its outer instance, are skipped.
		do {
			for (Field field : clazz.getDeclaredFields()) {
				if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
					declaredFields.add(field);
				}
			}
			clazz = clazz.getSuperclass();
		} while (clazz != null);

		return declaredFields;
	}

}
