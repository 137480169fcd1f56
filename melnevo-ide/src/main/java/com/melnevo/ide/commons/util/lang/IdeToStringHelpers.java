package com.melnevo.ide.commons.util.lang;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.collect.Iterables;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

public class IdeToStringHelpers {

	/** Hides a secret in string representations: "null" if it is absent, "<redacted>" otherwise. */
	public static String redacted(@Nullable String secret) {
		return secret == null ? "null" : "<redacted>";
	}

	/**
	 * Behaves like {@link MoreObjects#toStringHelper(Object)} but also handles {@code null} and includes all
	 * non-static instance fields of the given object with their values (even private and inherited ones), sorted by
	 * name.
	 * <p>
	 * For arrays and iterables, the elements are added as values instead of as named fields.
	 */
	public static ToStringHelper toReflectiveStringHelper(Object self) {
		if (self == null) {
			// For null, the output is "null{}".
			return MoreObjects.toStringHelper("null");
		}
		ToStringHelper helper = MoreObjects.toStringHelper(self);

		Class<?> clazz = self.getClass();
		// Array.get boxes the elements, so primitive arrays work too.
		if (clazz.isArray()) {
			return addArrayElements(helper, self);
		} else if (Iterable.class.isAssignableFrom(clazz)) {
			// The iterable is traversed once into an array, which then reuses the array path.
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
		// Sorting makes the output order independent of reflection order. A field shadowed in a
		// subclass appears twice, side by side.
		allDeclaredFields.sort(Comparator.comparing(Field::getName));
		for (Field field : allDeclaredFields) {
			try {
				// This is needed to read private and inherited fields.
				field.setAccessible(true);
				String name = field.getName();
				Object value = field.get(instance);
				helper.add(name, value);
			} catch (RuntimeException | IllegalAccessException ignored) {
				// inaccessible fields are skipped
			}
		}
		return helper;
	}

	private static List<Field> getAllProperInstanceFields(Object instance) {
		List<Field> declaredFields = new ArrayList<>();

		Class<?> clazz = instance.getClass();
		// The walk goes up to and including Object, so inherited fields are listed.
		do {
			for (Field field : clazz.getDeclaredFields()) {
				// Synthetic fields, such as an inner class's outer reference, and static fields
				// are left out.
				if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
					declaredFields.add(field);
				}
			}
			clazz = clazz.getSuperclass();
		} while (clazz != null);

		return declaredFields;
	}

}
