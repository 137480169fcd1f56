package com.melnevo.ide.intellij;

import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Transient;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Stores relevant UI settings.
 */
@State(name = "UiPreferences", storages = {
		@Storage(value = "melnevo-ui.xml", roamingType = RoamingType.DISABLED) })
public class UiPreferences implements PersistentStateComponent<UiPreferences> {

	/** Property name fired for {@link #isFetchPreCommitResults()}. */
	public static final String FETCH_PRE_COMMIT_RESULTS_PROPERTY = "fetchPreCommitResults";

	/** Property name fired for {@link #isFollowSelectedResource()}. */
	public static final String FOLLOW_SELECTED_RESOURCE_PROPERTY = "followSelectedResource";

	/** Property name fired for {@link #isFindingsWindowAutoExpanded()}. */
	public static final String FINDINGS_WINDOW_AUTO_EXPANDED = "findingsWindowAutoExpanded";

	/** Property name fired for {@link #getFindingsWindowColumns()}. */
	public static final String FINDINGS_WINDOW_COLUMNS_PROPERTY = "findingsWindowColumns";

	/**
	 * Property name fired for
	 * {@link #isPreCommitResultsWindowAutoExpanded()}.
	 */
	public static final String PRE_COMMIT_RESULTS_WINDOW_AUTO_EXPANDED = "preCommitResultsWindowAutoExpanded";

	/**
	 * Property name fired for {@link #getPreCommitResultsWindowColumns()}.
	 */
	public static final String PRE_COMMIT_RESULTS_WINDOW_COLUMNS_PROPERTY = "preCommitResultsWindowColumns";

	// Transient keeps the listener registry out of melnevo-ui.xml; only plain preference fields
	// are persisted.
	@Transient
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
			this);

	/** Not persisted. */
	@Transient
	private boolean fetchPreCommitResults = false;

	// Defaults below apply until loadState copies stored values over them.
	private boolean followSelectedResource = true;

	private boolean findingsWindowAutoExpanded = true;

	// This default is immutable, which is fine because the getter hands out copies and the setter
	// replaces the field rather than changing the set.
	private Set<String> findingsWindowColumns = ImmutableSet.of("Category", "Group", "Lines");

	private boolean preCommitResultsWindowAutoExpanded = true;

	// Defaults to no columns for the pre-commit results window.
	private Set<String> preCommitResultsWindowColumns = Collections.emptySet();

	/**
	 * Registers a {@link PropertyChangeListener} to changes to any of the
	 * properties.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Removes a {@link PropertyChangeListener} to changes to any of the
	 * properties.
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Returns whether the findings for pre-commit analysis are to be fetched.
	 */
	public synchronized boolean isFetchPreCommitResults() {
		return fetchPreCommitResults;
	}

	/**
	 * Sets whether the findings for pre-commit analysis are to be fetched.
	 */
	public synchronized void setFetchPreCommitResults(boolean fetchPreCommitResults) {
		boolean oldValue = this.fetchPreCommitResults;
		this.fetchPreCommitResults = fetchPreCommitResults;
		// PropertyChangeSupport does not fire when the old and new values are equal, so setting
		// the current value notifies no one.
		propertyChangeSupport.firePropertyChange(FETCH_PRE_COMMIT_RESULTS_PROPERTY, oldValue, fetchPreCommitResults);
	}

	/** Returns whether the findings for the currently selected resource are to be fetched. */
	public synchronized boolean isFollowSelectedResource() {
		return followSelectedResource;
	}

	/** Sets whether the findings for the currently selected resource are to be fetched. */
	public synchronized void setFollowSelectedResource(boolean followSelectedResource) {
		boolean oldValue = this.followSelectedResource;
		this.followSelectedResource = followSelectedResource;
		propertyChangeSupport.firePropertyChange(FOLLOW_SELECTED_RESOURCE_PROPERTY, oldValue, followSelectedResource);
	}

	/** Returns whether the findings window is to be auto-expanded once findings are updated. */
	public synchronized boolean isFindingsWindowAutoExpanded() {
		return findingsWindowAutoExpanded;
	}

	/** Sets whether the findings window is to be auto-expanded once findings are updated. */
	public synchronized void setFindingsWindowAutoExpanded(boolean findingsWindowAutoExpanded) {
		boolean oldValue = this.findingsWindowAutoExpanded;
		this.findingsWindowAutoExpanded = findingsWindowAutoExpanded;
		propertyChangeSupport
				.firePropertyChange(FINDINGS_WINDOW_AUTO_EXPANDED, oldValue, findingsWindowAutoExpanded);
	}

	/** Returns the columns shown in the findings window. */
	public synchronized Set<String> getFindingsWindowColumns() {
		// Returns a copy so callers cannot change the stored set without going through the setter
		// and its change event.
		return new HashSet<>(findingsWindowColumns);
	}

	/** Sets the columns shown in the findings window. */
	public synchronized void setFindingsWindowColumns(Set<String> findingsWindowColumns) {
		Set<String> oldValue = this.findingsWindowColumns;
		// Stores a copy so later changes to the caller's set do not alter the preference silently.
		// A null argument throws NullPointerException here. An equal set fires no event.
		this.findingsWindowColumns = new HashSet<>(findingsWindowColumns);
		propertyChangeSupport.firePropertyChange(FINDINGS_WINDOW_COLUMNS_PROPERTY, oldValue, this.findingsWindowColumns);
	}

	/**
	 * Returns whether the findings window for pre-commit analysis is to be
	 * auto-expanded once findings are updated.
	 */
	public synchronized boolean isPreCommitResultsWindowAutoExpanded() {
		return preCommitResultsWindowAutoExpanded;
	}

	/**
	 * Sets whether the findings window for pre-commit analysis is to be
	 * auto-expanded once findings are updated.
	 */
	public synchronized void setPreCommitResultsWindowAutoExpanded(boolean preCommitResultsWindowAutoExpanded) {
		boolean oldValue = this.preCommitResultsWindowAutoExpanded;
		this.preCommitResultsWindowAutoExpanded = preCommitResultsWindowAutoExpanded;
		propertyChangeSupport.firePropertyChange(PRE_COMMIT_RESULTS_WINDOW_AUTO_EXPANDED, oldValue,
				preCommitResultsWindowAutoExpanded);
	}

	/** Returns the columns shown in the findings window for pre-commit analysis. */
	public synchronized Set<String> getPreCommitResultsWindowColumns() {
		return new HashSet<>(preCommitResultsWindowColumns);
	}

	/** Sets the columns shown in the findings window for pre-commit analysis. */
	public synchronized void setPreCommitResultsWindowColumns(Set<String> preCommitResultsWindowColumns) {
		Set<String> oldValue = this.preCommitResultsWindowColumns;
		// Stores a copy so later changes to the caller's set do not alter the preference silently.
		// A null argument throws NullPointerException here.
		this.preCommitResultsWindowColumns = new HashSet<>(preCommitResultsWindowColumns);
		propertyChangeSupport.firePropertyChange(PRE_COMMIT_RESULTS_WINDOW_COLUMNS_PROPERTY, oldValue, this.preCommitResultsWindowColumns);
	}

	@Nullable
	@Override
	public UiPreferences getState() {
		// The platform serializes this instance itself, so every non-transient field ends up in
		// melnevo-ui.xml.
		return this;
	}

	@Override
	public void loadState(UiPreferences state) {
		// Stored values are copied into this existing instance rather than replacing it, so
		// references held elsewhere stay valid.
		XmlSerializerUtil.copyBean(state, this);
	}
}
