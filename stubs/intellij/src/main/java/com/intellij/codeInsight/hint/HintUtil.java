/*
 * Stand-in for the IntelliJ Platform class com.intellij.codeInsight.hint.HintUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.codeInsight.hint;

import com.intellij.ui.JBColor;

import java.awt.Color;

/** Colours of hints. */
public class HintUtil {

	/** Background of information hints. */
	public static Color getInformationColor() {
		return new JBColor(new Color(0xF7F7F7), new Color(0x3C3F41));
	}

	/** Border of hints. */
	public static Color getHintBorderColor() {
		return new JBColor(new Color(0xC9C9C9), new Color(0x5B5C5E));
	}
}
