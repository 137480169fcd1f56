/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.xmlb.XmlSerializerUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;

/** Helpers for serialized beans. */
public final class XmlSerializerUtil {

	private XmlSerializerUtil() {
	}

	/** Copies the non-static, non-transient fields of one bean into another of the same class. */
	public static <T> void copyBean(@NotNull T from, @NotNull T to) {
		for (Class<?> type = from.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || Modifier.isFinal(modifiers)) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(to, field.get(from));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
