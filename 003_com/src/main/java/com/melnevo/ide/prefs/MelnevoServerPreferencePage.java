package com.melnevo.ide.prefs;

import com.melnevo.ide.MelnevoIDEActivator;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The Melnevo preference page where the user can add, edit or remove
 * Melnevo server connections
 */
public class MelnevoServerPreferencePage extends MelnevoPreferencePageBase implements IWorkbenchPreferencePage {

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

	/**
	 * Overrides the base init() so this page loads no baselines and never gets
	 * noProjectsForBaselineLoadingFound().
	 */
	@Override
	public void init(IWorkbench workbench) {
		// do nothing
	}

	@Override
	protected void baselinesLoaded(String projectName) {
		// do nothing
	}

	@Override
	public boolean performOk() {
		// Saves the servers before the base performOk() clears the markers and fetches findings
		// again.
		serverList.persistTemporaryChanges();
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
