/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.xmlb.annotations.OptionTag, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the option a field is stored under. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface OptionTag {

	/** The option name. */
	String value() default "";
}
