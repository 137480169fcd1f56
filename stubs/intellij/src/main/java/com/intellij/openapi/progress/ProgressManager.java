/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.progress.ProgressManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.progress;

import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;

import java.awt.EventQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/** Runs tasks with progress indicators on a background thread pool. */
public class ProgressManager {

	private static final ProgressManager INSTANCE = new ProgressManager();
	private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Background task");
		thread.setDaemon(true);
		return thread;
	});
	private final AtomicInteger unfinished = new AtomicInteger();

	/** The progress manager. */
	public static ProgressManager getInstance() {
		return INSTANCE;
	}

	/** Throws {@link ProcessCanceledException} if the current task was cancelled. */
	public static void checkCanceled() {
		ProgressIndicator indicator = CURRENT.get();
		if (indicator != null && indicator.isCanceled()) {
			throw new ProcessCanceledException();
		}
	}

	/** Runs the task on a background thread with the indicator. */
	public void runProcessWithProgressAsynchronously(@NotNull Task.Backgroundable task,
			@NotNull ProgressIndicator indicator) {
		unfinished.incrementAndGet();
		executor.execute(() -> {
			CURRENT.set(indicator);
			if (indicator instanceof AbstractProgressIndicatorExBase base) {
				base.start();
			}
			try {
				task.run(indicator);
			} catch (ProcessCanceledException e) {
				// cancelled: nothing to report
			} catch (Throwable e) {
				task.onThrowable(e);
			} finally {
				if (indicator instanceof AbstractProgressIndicatorExBase base) {
					base.stop();
				}
				CURRENT.remove();
				task.onFinished();
				// after what onFinished hands to the UI thread, such as starting a queued task
				EventQueue.invokeLater(unfinished::decrementAndGet);
			}
		});
	}

	/** Whether every task handed to this manager has finished (for the host examples, which wait for it). */
	public boolean isIdle() {
		return unfinished.get() == 0;
	}
}
