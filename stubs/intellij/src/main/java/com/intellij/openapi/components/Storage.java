/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.components.Storage, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A storage file of a {@link State}. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {

	/** The file name. */
	String value() default "";

	/** How the file roams between machines. */
	RoamingType roamingType() default RoamingType.DEFAULT;
}
