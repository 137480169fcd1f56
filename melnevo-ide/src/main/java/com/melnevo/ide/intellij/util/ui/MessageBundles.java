/*
 * Turns i18n keys into formatted text for a calling class. The bundle name is the caller's package
 * name plus ".bundle", and each bundle is loaded once into a soft-valued cache. A key must begin
 * with the simple name of the caller's outermost enclosing class. getMessage checks the key,
 * getValue fetches the raw text, and MessageFormat fills in the arguments.
 */
package com.melnevo.ide.intellij.util.ui;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.reflect.Reflection;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Resolves i18n resource keys into text.
 * <p>
 * Expects texts in a {@code path.to.package.bundle.properties} location following this naming: {@code
 * TopLevelClassWhereUtilIsCalledFrom.[key]}
 */
public class MessageBundles {

	/**
	 * Soft values let the garbage collector drop bundles when memory runs low. The next lookup
	 * then reloads them through the loader below.
	 */
	private static final LoadingCache<String, ResourceBundle> RESOURCE_BUNDLE_CACHE =
			CacheBuilder.newBuilder().softValues().build(new CacheLoader<>() {
				@Override
				public @NonNull ResourceBundle load(@NonNull String bundleName) {
					return ResourceBundle.getBundle(bundleName + ".bundle");
				}
			});

	/**
	 * Resolves given key in a {@code path.to.package.bundle.properties} using the naming convention:
	 * {@code TopLevelClassWhereUtilIsCalledFrom.[key]}
	 */
	public static String getMessage(Class<?> caller, String key, Object... arguments) {
		// For a nested class Outer.Inner, baseName is "Outer", so the key must look like
		// "Outer.text". A key "Inner.text" fails the precondition with IllegalArgumentException.
		String baseName = getTopLevelClass(caller).getSimpleName();
		Preconditions.checkArgument(key.startsWith(baseName + "."),
				String.format("\"%s\" is a violation to our naming convention! The key must start with \"%s\"", key,
						baseName));
		// The text always passes through MessageFormat, even with no arguments. Placeholders such
		// as {0} and quote characters in the bundle text are therefore interpreted.
		return MessageFormat.format(getValue(caller, key), arguments);
	}

	/**
	 * Walks outward through enclosing classes until it reaches one that has none.
	 */
	private static Class<?> getTopLevelClass(Class<?> clazz) {
		Class<?> enclosingClass = clazz.getEnclosingClass();
		while (enclosingClass != null) {
			clazz = enclosingClass;
			enclosingClass = clazz.getEnclosingClass();
		}
		return clazz;
	}

	private static String getValue(Class<?> caller, String key) {
		String bundlePath = Reflection.getPackageName(caller);
		try {
			ResourceBundle resourceBundle = RESOURCE_BUNDLE_CACHE.get(bundlePath);
			return resourceBundle.getString(key);
		} catch (ExecutionException | MissingResourceException e) {
			// A missing key comes back as IllegalArgumentException naming both the key and the
			// bundle path, with the original exception kept as its cause.
			throw new IllegalArgumentException(String.format(
					"Key \"%s\" could not be found in ResourceBundle \"%s.bundle\"", key, bundlePath), e);
		}
	}

}
