/*
 * Stand-in for the IntelliJ Platform class com.intellij.codeInspection.util.IntentionName, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.codeInspection.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the name of an intention. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface IntentionName {
}
