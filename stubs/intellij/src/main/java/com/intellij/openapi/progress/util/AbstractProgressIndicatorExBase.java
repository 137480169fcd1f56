/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

/** A progress indicator keeping its state in fields; calls {@link #onRunningChange()} on start, stop and cancel. */
public class AbstractProgressIndicatorExBase implements ProgressIndicator {

	private volatile String text = "";
	private volatile boolean indeterminate;
	private volatile boolean canceled;
	private volatile boolean running;

	@Override
	public void setText(String text) {
		this.text = text;
	}

	/** The text. */
	public String getText() {
		return text;
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	/** Whether indeterminate. */
	public boolean isIndeterminate() {
		return indeterminate;
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void cancel() {
		canceled = true;
		onRunningChange();
	}

	/** Marks the indicator running. */
	public void start() {
		running = true;
		onRunningChange();
	}

	/** Marks the indicator stopped. */
	public void stop() {
		running = false;
		onRunningChange();
	}

	/** Whether running. */
	public boolean isRunning() {
		return running;
	}

	/** Called when running or cancellation changes. */
	protected void onRunningChange() {
	}
}
