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
 * Contains {@link MoreObjects.ToStringHelper} creation methods that don't fit into the general-purpose class
 * {@link MoreObjects}.
 */
public class ToStringHelpers {

    /**
     * Returns a {@link MoreObjects.ToStringHelper}, initialized with the given object, whose fields have values that
     * should be printable via {@link Object#toString() toString()}. If the object is an {@link Iterable} or an array,
     * all elements are added to the string helper instead of fields.
     */
    public static MoreObjects.ToStringHelper toReflectiveStringHelper(Object self) {
        // A null input yields a helper named "null" with no values, so it prints "null{}".
        if (self == null) {
            return MoreObjects.toStringHelper("null");
        }

        ToStringHelper helper = MoreObjects.toStringHelper(self);
        Class<?> clazz = self.getClass();
        if (clazz.isArray()) {
            // Primitive arrays work too, because the reflective array access boxes each element.
            return addArrayElements(helper, self);
        } else if (Iterable.class.isAssignableFrom(clazz)) {
            Iterable iterable = (Iterable) self;
            // Iterables are copied into an array so both cases share one element loop. The
            // iterable is traversed once, in its own iteration order.
            Object[] array = Iterables.toArray(iterable, Object.class);
            return addArrayElements(helper, array);
        }
        return addInstanceFields(helper, self);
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
        // Sorting by name makes the output order independent of the order of getDeclaredFields. A
        // field hidden by a subclass field of the same name appears twice.
        allDeclaredFields.sort(Comparator.comparing(Field::getName));
        for (Field field : allDeclaredFields) {
            try {
                field.setAccessible(true);
                String name = field.getName();
                Object value = field.get(instance);
                helper.add(name, value);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // A field that cannot be read is left out rather than failing toString.
                continue;
            }
        }
        return helper;
    }

    private static List<Field> getAllProperInstanceFields(Object instance) {
        List<Field> declaredFields = new ArrayList<>();
        Class<? extends Object> clazz = instance.getClass();
        // Walks up to Object, so inherited private fields are included too.
        do {
            for (Field field : clazz.getDeclaredFields()) {
                // Static fields and compiler-generated synthetic fields are not instance state and
                // are skipped.
                if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                declaredFields.add(field);
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null);
        return declaredFields;
    }
}
