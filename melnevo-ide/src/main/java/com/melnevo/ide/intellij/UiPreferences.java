/*
 * Holds the plugin's UI switches and the visible findings-window columns as one IntelliJ
 * persistent component whose own bean properties are what the platform writes and reads. Each
 * setter stores the new value under this object's monitor and then fires a PropertyChangeEvent
 * named by one of the public constants, so views registered through addPropertyChangeListener can
 * react. PropertyChangeSupport skips the event when the old and new values are equal. getState
 * hands the platform this very instance, and loadState copies a loaded instance's properties into
 * it, so the object callers hold stays the same one across loads.
 */
package com.melnevo.ide.intellij;

import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Stored in melnevo-ui.xml with roaming disabled, so these values stay on the local machine.
 * Since getState returns this instance, the bean's own properties form the persisted XML.
 */
@State(name = "UiPreferences", storages = @Storage(value = "melnevo-ui.xml", roamingType = RoamingType.DISABLED))
public class UiPreferences implements PersistentStateComponent<UiPreferences> {

	/**
	 * Property names passed to firePropertyChange; listeners compare
	 * PropertyChangeEvent.getPropertyName against these. They name events only and play no part in
	 * serialization, where the XML names come from the bean properties.
	 */
	public static final String FOLLOW_SELECTED_RESOURCE_PROPERTY = "followSelectedResource";
	public static final String FINDINGS_WINDOW_COLUMNS_PROPERTY = "findingsWindowColumns";
	public static final String FINDINGS_WINDOW_AUTO_EXPANDED = "findingsWindowAutoExpanded";
	public static final String FINDINGS_WINDOW_NAVIGATE_WITH_SINGLE_CLICK = "findingsWindowNavigateWithSingleClick";
	public static final String FINDINGS_WINDOW_DETAILED_FILE_ICONS = "findingsWindowDetailedFileIcons";
	public static final String AUTOMATIC_PRECOMMIT_ANALYSIS_ENABLED = "automaticPreCommitAnalysisEnabled";
	public static final String SHOW_ASSESSMENT_IN_EDITOR_GUTTER = "showAssessmentInEditorGutter";
	public static final String SHOW_ONLY_PRE_COMMIT_FINDINGS_IN_EDITOR_GUTTER = "showOnlyPreCommitFindingsInEditorGutter";
	public static final String SHOW_FINDINGS_IN_PROBLEMS_TAB = "showFindingsInProblemsTab";
	public static final String DO_NOT_ASK_AGAIN_OPEN_IN_BROWSER = "doNotAskAgainOpenInBrowser";

	/**
	 * Every change event has this instance as its source; the listener list has no getter and
	 * setter pair, so it is not a bean property like the preference values.
	 */
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * This default, and those on the fields below, apply until loadState copies stored values over
	 * them.
	 */
	private boolean followSelectedResource = true;

	/**
	 * The visible columns of the findings window.
	 */
	private Set<String> findingsWindowColumns = ImmutableSet.of(
			MessageBundles.getMessage(getClass(), "UiPreferences.findingsWindowColumns.category"), //
			MessageBundles.getMessage(getClass(), "UiPreferences.findingsWindowColumns.group"), //
			MessageBundles.getMessage(getClass(), "UiPreferences.findingsWindowColumns.lines")
	);

	private boolean findingsWindowAutoExpanded = true;

	private boolean findingsWindowNavigateWithSingleClick = false;

	private boolean findingsWindowDetailedFileIcons = true;

	private boolean automaticPreCommitAnalysisEnabled = true;

	private boolean showAssessmentInEditorGutter = true;

	private boolean showOnlyPreCommitFindingsInEditorGutter = false;

	private boolean doNotAskAgainOpenInBrowser = false;

	private boolean showFindingsInProblemsTab = true;

	/**
	 * Listeners run synchronously on the setter's thread while this object's monitor is held, so a
	 * listener that calls another setter nests inside the same lock.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public synchronized boolean isFollowSelectedResource() {
		return followSelectedResource;
	}

	public synchronized void setFollowSelectedResource(boolean followSelectedResource) {
		// The old value is captured before assignment so the event carries both; for example,
		// setting true while the field is already true fires nothing, because
		// PropertyChangeSupport drops events whose old and new values are equal.
		boolean oldValue = this.followSelectedResource;
		this.followSelectedResource = followSelectedResource;
		propertyChangeSupport.firePropertyChange(FOLLOW_SELECTED_RESOURCE_PROPERTY, oldValue,
				followSelectedResource);
	}

	public synchronized Set<String> getFindingsWindowColumns() {
		// Returns a fresh mutable copy, so callers may add or remove column names without altering
		// the stored set or getting around the change event.
		return new HashSet<>(findingsWindowColumns);
	}

	public synchronized void setFindingsWindowColumns(Set<String> findingsWindowColumns) {
		// Arguments evaluate left to right: the current set is read as the old value before the
		// field is replaced by a HashSet copy of the argument, which becomes the new value. Set
		// equality is by content, so passing the same names that are already stored fires no
		// event; a null argument throws from the HashSet constructor before the field changes.
		propertyChangeSupport.firePropertyChange(FINDINGS_WINDOW_COLUMNS_PROPERTY, this.findingsWindowColumns,
				this.findingsWindowColumns = new HashSet<>(findingsWindowColumns));
	}

	public synchronized boolean isFindingsWindowAutoExpanded() {
		return findingsWindowAutoExpanded;
	}

	public synchronized void setFindingsWindowAutoExpanded(boolean findingsWindowAutoExpanded) {
		boolean oldValue = this.findingsWindowAutoExpanded;
		this.findingsWindowAutoExpanded = findingsWindowAutoExpanded;
		propertyChangeSupport.firePropertyChange(FINDINGS_WINDOW_AUTO_EXPANDED, oldValue,
				findingsWindowAutoExpanded);
	}

	public synchronized boolean isFindingsWindowNavigateWithSingleClick() {
		return findingsWindowNavigateWithSingleClick;
	}

	public synchronized void setFindingsWindowNavigateWithSingleClick(boolean findingsWindowNavigateWithSingleClick) {
		boolean oldValue = this.findingsWindowNavigateWithSingleClick;
		this.findingsWindowNavigateWithSingleClick = findingsWindowNavigateWithSingleClick;
		propertyChangeSupport.firePropertyChange(FINDINGS_WINDOW_NAVIGATE_WITH_SINGLE_CLICK,
				oldValue, findingsWindowNavigateWithSingleClick);
	}

	public synchronized boolean isFindingsWindowDetailedFileIcons() {
		return findingsWindowDetailedFileIcons;
	}

	public synchronized void setFindingsWindowDetailedFileIcons(boolean findingsWindowDetailedFileIcons) {
		boolean oldValue = this.findingsWindowDetailedFileIcons;
		this.findingsWindowDetailedFileIcons = findingsWindowDetailedFileIcons;
		propertyChangeSupport.firePropertyChange(FINDINGS_WINDOW_DETAILED_FILE_ICONS, oldValue,
				findingsWindowDetailedFileIcons);
	}

	public synchronized boolean isAutomaticPreCommitAnalysisEnabled() {
		return automaticPreCommitAnalysisEnabled;
	}

	public synchronized void setAutomaticPreCommitAnalysisEnabled(boolean automaticPreCommitAnalysisEnabled) {
		boolean oldValue = this.automaticPreCommitAnalysisEnabled;
		this.automaticPreCommitAnalysisEnabled = automaticPreCommitAnalysisEnabled;
		propertyChangeSupport.firePropertyChange(AUTOMATIC_PRECOMMIT_ANALYSIS_ENABLED,
				oldValue, automaticPreCommitAnalysisEnabled);
	}

	public synchronized boolean isShowAssessmentInEditorGutter() {
		return showAssessmentInEditorGutter;
	}

	public synchronized void setShowAssessmentInEditorGutter(boolean showAssessmentInEditorGutter) {
		boolean oldValue = this.showAssessmentInEditorGutter;
		this.showAssessmentInEditorGutter = showAssessmentInEditorGutter;
		propertyChangeSupport.firePropertyChange(SHOW_ASSESSMENT_IN_EDITOR_GUTTER, oldValue,
				showAssessmentInEditorGutter);
	}

	public synchronized boolean isShowOnlyPreCommitFindingsInEditorGutter() {
		return showOnlyPreCommitFindingsInEditorGutter;
	}

	public synchronized void setShowOnlyPreCommitFindingsInEditorGutter(boolean showOnlyPreCommitFindingsInEditorGutter) {
		boolean oldValue = this.showOnlyPreCommitFindingsInEditorGutter;
		this.showOnlyPreCommitFindingsInEditorGutter = showOnlyPreCommitFindingsInEditorGutter;
		propertyChangeSupport.firePropertyChange(SHOW_ONLY_PRE_COMMIT_FINDINGS_IN_EDITOR_GUTTER,
				oldValue, showOnlyPreCommitFindingsInEditorGutter);
	}

	/**
	 * The stored XML option is named doNotAskAgainOpenInBrowserConfirmationEnabled instead of
	 * after the property, while change events still use the DO_NOT_ASK_AGAIN_OPEN_IN_BROWSER name.
	 */
	@OptionTag("doNotAskAgainOpenInBrowserConfirmationEnabled")
	public synchronized boolean isDoNotAskAgainOpenInBrowser() {
		return doNotAskAgainOpenInBrowser;
	}

	public synchronized void setDoNotAskAgainOpenInBrowser(boolean doNotAskAgainOpenInBrowser) {
		boolean oldValue = this.doNotAskAgainOpenInBrowser;
		this.doNotAskAgainOpenInBrowser = doNotAskAgainOpenInBrowser;
		propertyChangeSupport.firePropertyChange(DO_NOT_ASK_AGAIN_OPEN_IN_BROWSER,
				oldValue, doNotAskAgainOpenInBrowser);
	}

	public synchronized boolean isShowFindingsInProblemsTab() {
		return showFindingsInProblemsTab;
	}

	public synchronized void setShowFindingsInProblemsTab(boolean showFindingsInProblemsTab) {
		boolean oldValue = this.showFindingsInProblemsTab;
		this.showFindingsInProblemsTab = showFindingsInProblemsTab;
		propertyChangeSupport.firePropertyChange(SHOW_FINDINGS_IN_PROBLEMS_TAB, oldValue,
				showFindingsInProblemsTab);
	}

	@Override
	public UiPreferences getState() {
		// Returning the live instance means the platform serializes the current field values
		// through the getters each time it saves.
		return this;
	}

	@Override
	public void loadState(@NonNull UiPreferences state) {
		// copyBean copies the loaded instance's properties onto this one, replacing the field
		// defaults, while this instance and its listener registrations stay the one callers
		// already hold.
		XmlSerializerUtil.copyBean(state, this);
	}
}
