package com.melnevo.ide.eclipse;

import com.melnevo.ide.MelnevoIDEActivator;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Objects;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;

/** {@link IUiPreferences} kept in a JFace preference store; store changes are forwarded to the listeners. */
final class UiPreferences implements IUiPreferences {

	/** Preference key and property name of the automatic pre-commit analysis. */
	static final String AUTOMATIC_PRE_COMMIT_ANALYSIS_ENABLED = "automaticPreCommitAnalysisEnabled";

	/** Preference key and property name of fetching from the pre-commit branch. */
	static final String FETCH_PRE_COMMIT_RESULTS = "fetchPreCommitResults";

	private static @Nullable UiPreferences instance;

	private final IPreferenceStore store;

	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

	/** Constructor. */
	UiPreferences(IPreferenceStore store) {
		this.store = Objects.requireNonNull(store);
		store.setDefault(AUTOMATIC_PRE_COMMIT_ANALYSIS_ENABLED, true);
		store.setDefault(FETCH_PRE_COMMIT_RESULTS, false);
		store.addPropertyChangeListener(this::storeChanged);
	}

	/** Returns the instance backed by the activator's preference store. */
	static synchronized UiPreferences getInstance() {
		if (instance == null) {
			instance = new UiPreferences(MelnevoIDEActivator.getDefault().getPreferenceStore());
		}
		return instance;
	}

	private void storeChanged(PropertyChangeEvent event) {
		listeners.firePropertyChange(event.getProperty(), event.getOldValue(), event.getNewValue());
	}

	@Override
	public boolean isAutomaticPreCommitAnalysisEnabled() {
		return store.getBoolean(AUTOMATIC_PRE_COMMIT_ANALYSIS_ENABLED);
	}

	@Override
	public void setAutomaticPreCommitAnalysisEnabled(boolean enabled) {
		store.setValue(AUTOMATIC_PRE_COMMIT_ANALYSIS_ENABLED, enabled);
	}

	@Override
	public boolean isFetchPreCommitResults() {
		return store.getBoolean(FETCH_PRE_COMMIT_RESULTS);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(listener);
	}
}
