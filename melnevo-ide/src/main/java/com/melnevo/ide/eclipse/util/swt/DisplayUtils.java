package com.melnevo.ide.eclipse.util.swt;

import java.util.function.Consumer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/** Runs UI operations on the workbench display's thread. */
public final class DisplayUtils {

	private DisplayUtils() {
	}

	/** Runs the operation on the UI thread later; returns at once. */
	public static void asyncExec(Consumer<Display> operation) {
		Display display = getDisplay();
		display.asyncExec(() -> operation.accept(display));
	}

	/** Runs the operation on the UI thread and waits for it to finish. */
	public static void syncExec(Consumer<Display> operation) {
		Display display = getDisplay();
		display.syncExec(() -> operation.accept(display));
	}

	private static Display getDisplay() {
		if (PlatformUI.isWorkbenchRunning()) {
			return PlatformUI.getWorkbench().getDisplay();
		}
		return Display.getDefault();
	}
}
