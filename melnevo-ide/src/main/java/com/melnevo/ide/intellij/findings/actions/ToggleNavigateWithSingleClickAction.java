/*
 * Couples a findings window toggle to the preference for navigating to a finding on a single
 * click, and does nothing beyond reading and writing that one UiPreferences flag.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.UiPreferencesToggleActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Toggle button used in the findings window, for using "navigation on single click" for jumping to a finding.
 */
public class ToggleNavigateWithSingleClickAction extends UiPreferencesToggleActionBase {
	/**
	 * The displayed text, description and single-click navigation icon are resolved here and
	 * passed to the base class.
	 */
	public ToggleNavigateWithSingleClickAction() {
		super(MessageBundles.getMessage(ToggleNavigateWithSingleClickAction.class, "ToggleNavigateWithSingleClickAction.text"),
				MessageBundles.getMessage(ToggleNavigateWithSingleClickAction.class, "ToggleNavigateWithSingleClickAction.description"),
				MelnevoIcons.Actions.NAVIGATE_WITH_SINGLE_CLICK);
	}

	@Override
	protected boolean isSelected(UiPreferences preferences) {
		// The toggle shows as selected only while the findings window single-click navigation
		// preference is true.
		return preferences.isFindingsWindowNavigateWithSingleClick();
	}

	@Override
	protected void setSelected(UiPreferences preferences, boolean navigateWithSingleClick) {
		// Saves the toggled value into the same preference that isSelected reads.
		preferences.setFindingsWindowNavigateWithSingleClick(navigateWithSingleClick);
	}
}
