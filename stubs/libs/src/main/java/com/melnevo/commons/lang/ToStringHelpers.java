// Stand-in for the maker's library class com.melnevo.commons.lang.ToStringHelpers (not served by any registry):
// only the members this project calls.
package com.melnevo.commons.lang;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Creates {@link ToStringHelper}s filled by reflection. */
public class ToStringHelpers {

	/**
	 * Returns a helper named after the object's class holding all its instance fields (sorted by name), or the
	 * elements of an array or {@link Iterable}. A null object gives a helper named "null".
	 */
	public static ToStringHelper toReflectiveStringHelper(Object self) {
		if (self == null) {
			return MoreObjects.toStringHelper("null");
		}
		ToStringHelper helper = MoreObjects.toStringHelper(self);
		if (self.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(self); i++) {
				helper.addValue(Array.get(self, i));
			}
			return helper;
		}
		if (self instanceof Iterable<?> iterable) {
			for (Object element : iterable) {
				helper.addValue(element);
			}
			return helper;
		}
		List<Field> fields = new ArrayList<>();
		for (Class<?> clazz = self.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
					fields.add(field);
				}
			}
		}
		fields.sort(Comparator.comparing(Field::getName));
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				helper.add(field.getName(), field.get(self));
			} catch (RuntimeException | IllegalAccessException e) {
				// fields that cannot be read are left out
			}
		}
		return helper;
	}
}
