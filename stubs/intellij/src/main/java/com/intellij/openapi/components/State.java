/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.components.State, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the stored state of a {@link PersistentStateComponent}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface State {

	/** The state's name. */
	String name();

	/** Where it is stored. */
	Storage[] storages() default {};
}
