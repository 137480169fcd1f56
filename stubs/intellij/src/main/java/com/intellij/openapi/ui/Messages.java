/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.ui.Messages, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.ui;

import javax.swing.Icon;
import javax.swing.UIManager;

/** Message dialog constants. */
public class Messages {

	/** OK / yes. */
	public static final int OK = 0;
	/** Yes. */
	public static final int YES = 0;
	/** No. */
	public static final int NO = 1;
	/** Cancel. */
	public static final int CANCEL = 2;

	/** The question icon. */
	public static Icon getQuestionIcon() {
		return UIManager.getIcon("OptionPane.questionIcon");
	}
}
