/*
 * Keeps the selected state of menu and toolbar items tagged for automatic pre-commit analysis in
 * step with the matching IUiPreferences flag. The constructor passes that single tag to the base
 * class, which selects tagged items at startup and when a part is activated. Between register and
 * unregister, each relevant property change asks the base class to resync, and that resync calls
 * getSelection for the tag.
 */
package com.melnevo.ide.eclipse.addon;

import com.melnevo.ide.eclipse.IUiPreferences;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

/** Synchronizes changes in the {@link IUiPreferences} with items in the UI (menus/toolbars) */
public class UiPreferencesSynchronizationAddon extends ItemSelectionSynchronizationAddonBase implements PropertyChangeListener {

	private static final String AUTOMATIC_PRE_COMMIT_ANALYSIS_TAG = "com.melnevo.ide.eclipse.tags.automaticPreCommitAnalysis";

	private final IUiPreferences uiPreferences;

	@Inject
	public UiPreferencesSynchronizationAddon(IUiPreferences uiPreferences) {
		// Only this tag is searched, both here and in propertyChange, so getSelection is never
		// asked about any other tag.
		super(AUTOMATIC_PRE_COMMIT_ANALYSIS_TAG);
		this.uiPreferences = uiPreferences;
	}

	@PostConstruct
	public void register() {
		uiPreferences.addPropertyChangeListener(this);
	}

	@PreDestroy
	public void unregister() {
		uiPreferences.removePropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Property changes with any other name fall through to the default case and leave the
		// items as they are.
		switch (event.getPropertyName()) {
		case "automaticPreCommitAnalysisEnabled":
			synchronizeSelections(Collections.singletonList(AUTOMATIC_PRE_COMMIT_ANALYSIS_TAG));
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean getSelection(String tag) {
		switch (tag) {
		case AUTOMATIC_PRE_COMMIT_ANALYSIS_TAG:
			// The preference is read at sync time, so items reflect its current value rather than
			// the value carried by the event.
			return uiPreferences.isAutomaticPreCommitAnalysisEnabled();
		default:
			// Forgot to add a tag to the IUiPreferences? That deserves an exception!
			throw new IllegalArgumentException("Unexpected tag: " + tag);
		}
	}
}
