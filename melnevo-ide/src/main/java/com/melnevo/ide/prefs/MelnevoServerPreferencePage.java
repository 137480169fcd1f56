package com.melnevo.ide.prefs;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.eclipse.findings.EditorFindingsFetcher;
import com.melnevo.ide.findings.FindingsMarkerUtils;
import com.melnevo.ide.findings.view.FindingsMarkerView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferencePage;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The Melnevo preference page where the user can add, edit or remove
 * Melnevo server connections
 */
public class MelnevoServerPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/** The widget with the list of servers */
	private ServerDetailsList serverList;

	/** Constructor. */
	public MelnevoServerPreferencePage() {
		setPreferenceStore(MelnevoIDEActivator.getDefault().getPreferenceStore());
		setDescription("Melnevo Servers");
		setTitle("Server preferences");
	}

	@Override
	protected Control createContents(Composite parent) {
		serverList = new ServerDetailsList(parent);
		return serverList;
	}

	@Override
	public void init(IWorkbench workbench) {
		// do nothing
	}

	@Override
	public boolean performOk() {
		// Saves the servers before the markers are cleared, the findings view is refreshed and the active
		// editor's findings are fetched again with them.
		serverList.persistTemporaryChanges();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			FindingsMarkerUtils.removeAllMarkers(project);
		}
		FindingsMarkerView.changeView(FindingsMarkerView::refresh);
		if (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getActiveEditor() instanceof ITextEditor editor) {
			EditorFindingsFetcher.fetchFindingsForEditor(editor, ENotificationCause.INDIRECT);
		}
		return super.performOk();
	}

	@Override
	public boolean performCancel() {
		// Drops the unsaved server edits before the page closes.
		serverList.revertChanges();
		return super.performCancel();
	}

	@Override
	protected void performDefaults() {
		// The cleared list is not saved until OK is pressed.
		serverList.clear();
		super.performDefaults();
	}
}
