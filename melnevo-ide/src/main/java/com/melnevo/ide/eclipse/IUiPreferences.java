package com.melnevo.ide.eclipse;

import java.beans.PropertyChangeListener;

/**
 * The plug-in's UI preferences. Changes are announced to property-change listeners under the property's name, e.g.
 * {@code "automaticPreCommitAnalysisEnabled"}.
 */
public interface IUiPreferences {

	/** Returns the preferences of the running plug-in, kept in its preference store. */
	static IUiPreferences getInstance() {
		return UiPreferences.getInstance();
	}

	/** Whether a pre-commit analysis runs automatically when files are saved or deleted. */
	boolean isAutomaticPreCommitAnalysisEnabled();

	/** Switches the automatic pre-commit analysis on or off. */
	void setAutomaticPreCommitAnalysisEnabled(boolean enabled);

	/** Whether findings are fetched from the user's pre-commit branch. */
	boolean isFetchPreCommitResults();

	/** Adds a listener notified when a preference changes. */
	void addPropertyChangeListener(PropertyChangeListener listener);

	/** Removes a listener added before. */
	void removePropertyChangeListener(PropertyChangeListener listener);
}
