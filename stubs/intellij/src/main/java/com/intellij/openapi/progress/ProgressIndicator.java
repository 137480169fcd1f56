/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.progress.ProgressIndicator, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.progress;

/** Shows and controls the progress of a running task. */
public interface ProgressIndicator {

	/** Sets the text. */
	void setText(String text);

	/** Sets whether the fraction is unknown. */
	void setIndeterminate(boolean indeterminate);

	/** Whether cancelled. */
	boolean isCanceled();

	/** Requests cancellation. */
	void cancel();
}
