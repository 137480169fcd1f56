/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.concurrency.annotations.RequiresEdt, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that must run on the UI thread. */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface RequiresEdt {
}
