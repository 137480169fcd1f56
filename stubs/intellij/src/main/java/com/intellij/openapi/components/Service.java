/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.components.Service, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a light service, created on lookup without registration. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

	/** The levels the service exists on. */
	Level[] value() default {};

	/** Service level. */
	enum Level {
		/** One per application. */
		APP,
		/** One per project. */
		PROJECT
	}
}
