// Stand-in for the maker's UI library org.solmerio.ide.commons.ui.ui.WorkbenchUtils: called members only.
package org.solmerio.ide.commons.ui.ui;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** Access to the active workbench page and part. */
public final class WorkbenchUtils {

	private WorkbenchUtils() {
	}

	/** The active page, or null. */
	public static IWorkbenchPage getActiveWorkbenchPage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}

	/** The active part, or null. */
	public static IWorkbenchPart getActiveWorkbenchPart() {
		IWorkbenchPage page = getActiveWorkbenchPage();
		return page == null ? null : page.getActivePart();
	}
}
