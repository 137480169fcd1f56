/*
 * Stand-in for the IntelliJ Platform class com.intellij.lang.annotation.HighlightSeverity, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.lang.annotation;

import java.util.Objects;

/** The severity of a problem. */
public final class HighlightSeverity implements Comparable<HighlightSeverity> {

	/** Information. */
	public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
	/** Weak warning. */
	public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);
	/** Warning. */
	public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
	/** Error. */
	public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

	/** The name. */
	public final String myName;
	/** The rank. */
	public final int myVal;

	/** Creates a severity. */
	public HighlightSeverity(String name, int val) {
		this.myName = Objects.requireNonNull(name);
		this.myVal = val;
	}

	@Override
	public int compareTo(HighlightSeverity other) {
		return Integer.compare(myVal, other.myVal);
	}

	@Override
	public String toString() {
		return myName;
	}
}
