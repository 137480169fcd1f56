package com.melnevo.ide.findings;

import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.eclipse.findings.FileDeleteListener;
import com.melnevo.ide.eclipse.findings.FileSaveListener;

import com.melnevo.ide.eclipse.findings.EditorFindingsFetcher;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Used via the extension point "org.eclipse.ui.startup" with the class path of
 * the {@link EditorPartListenerStartup} and enables this class to start early after
 * Eclipse's start. In this case after Activators are started and after
 * workbench is created. This enables us, for example, to load cached findings
 * at startup.
 */
public class EditorPartListenerStartup implements IStartup {

	/** {@inheritDoc} */
	@Override
	// This is called by the IDE on startup and loads the findings for the active editor.
	public void earlyStartup() {
		/*
		 * Puts task on UI main task queue to be executed right after the work bench
		 * and all Activators were initialized.
		 */
		IWorkbench workbench = PlatformUI.getWorkbench();
		// Workbench windows and pages are UI state, so this work is posted to the display thread
		// instead of running on the startup thread.
		workbench.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				// With no active window, neither the part listener nor the initial fetch happens.
				if (window != null) {
					registerPartListener(window);
					loadFindings(window);
				}
			}
		});

		// Workspace listeners need no UI thread, so they are registered directly.
		registerResourceListener(workbench);
	}

	private static void registerResourceListener(IWorkbench workbench) {
		/*
		 * We listen to changes in the workspace and trigger reload of
		 * annotations when something gets saved, so that automatically "dirty"
		 * regions are annotated. We also listen to deleted resources so that we
		 * can clean up toleration/false-positive markers in such case.
		 */
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new FileSaveListener(workbench),
				IResourceChangeEvent.POST_CHANGE);
		// PRE_DELETE lets the listener run before the resource is gone.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new FileDeleteListener(), IResourceChangeEvent.PRE_DELETE);
	}

	private static void registerPartListener(IWorkbenchWindow window) {
		window.getActivePage().addPartListener(new EditorPartListener());
	}

	private static void loadFindings(IWorkbenchWindow window) {
		// Only the editor active at startup is fetched here. Editors opened later go through
		// EditorPartListener.
		IEditorPart editor = window.getActivePage().getActiveEditor();
		if (editor instanceof ITextEditor) {
			EditorFindingsFetcher.fetchFindingsForEditor((ITextEditor) editor, ENotificationCause.INDIRECT);
		}
	}

}
