/*
 * Builds a preference page that shows one row per project, each with a project-name label, a
 * read-only baseline combo and a changed-code-findings checkbox, and saves the chosen baselines to
 * the activator's preference store. createContents makes an empty three-column group. The base
 * class's callbacks then fill it: baselinesLoaded appends a row, registers its controls in the two
 * maps and preselects the stored configuration, while noProjectsForBaselineLoadingFound adds an
 * explanatory label instead. performOk and performDefaults work only on rows already in the maps,
 * so a project whose row was never added is neither reset nor stored.
 */
package com.melnevo.ide.prefs;

import com.google.common.collect.Streams;
import com.melnevo.ide.MelnevoIDEActivator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Page for viewing and configuring baselines of active projects.
 */
public class BaselinesPreferencePage extends MelnevoPreferencePageBase
		implements IWorkbenchPreferencePage {

	/**
	 * Always item 0 of every combo, so storeValues treats selection index 0 as "nothing chosen".
	 */
	private static final String NO_BASELINE = "No baseline";
	private static final String INCLUDE_CHANGED_CODE_FINDINGS = "Include Changed Code Findings";
	/**
	 * Keyed by project name; baselinesLoaded fills this map and checkboxMap together, so both hold
	 * the same keys and the loops below can read checkboxMap without a null check.
	 */
	private final Map<String, Combo> comboMap = new HashMap<>();
	private final Map<String, Button> checkboxMap = new HashMap<>();
	private Group baselineGroup;

	/** Constructor. */
	public BaselinesPreferencePage() {
		setPreferenceStore(MelnevoIDEActivator.getDefault().getPreferenceStore());
		setDescription("Configure baselines for connected Melnevo projects");
	}

	@Override
	protected Control createContents(Composite parent) {
		baselineGroup = new Group(parent, SWT.NONE);
		baselineGroup.setLayoutData(GridDataFactory.fillDefaults().create());
		// Three columns match the three controls each row adds, so label, combo and checkbox line
		// up as one row per project.
		baselineGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(3).create());
		baselineGroup.setText("Active projects");
		return baselineGroup;
	}

	/**
	 * Example: baseline names [a, b] give the items [No baseline, a, b].
	 */
	private String[] getBaselineSelectionsForProject(String projectName) {
		// A project whose server returned no baselines has no names stored and offers NO_BASELINE alone.
		return Streams.concat(Stream.of(NO_BASELINE),
						Objects.requireNonNullElse(getBaselineNames(projectName), List.<String>of()).stream())
				.toArray(String[]::new);
	}

	/** Initializes the controls with the values configured for projects or their defaults. */
	private void initializeValues() {
		resetToDefaults();

		Map<String, BaselineConfiguration> configurationsMap = BaselineConfiguration.load(
				getPreferenceStore());

		for (String projectName : configurationsMap.keySet()) {
			BaselineConfiguration config = configurationsMap.get(
					projectName);
			// Projects whose baselines have not been loaded yet have no row here and are skipped.
			Combo combo = comboMap.get(projectName);
			Button checkbox = checkboxMap.get(projectName);
			if (combo == null || checkbox == null) {
				continue;
			}
			if (config != null) {
				combo.setText(config.getBaselineName());
				checkbox.setSelection(config.isIncludeChangedCodeFindings());
			}
		}
	}

	@Override
	public boolean performOk() {
		// Values are written before the superclass handles OK, so the store already holds the new
		// map by then.
		storeValues();
		return super.performOk();
	}

	private void storeValues() {
		// Rebuilt from the current controls on each save, so a project whose combo shows
		// NO_BASELINE drops out of the stored map.
		Map<String, BaselineConfiguration> configurationsToProjectMap = new HashMap<>();
		for (String projectName : comboMap.keySet()) {
			Combo combo = comboMap.get(projectName);
			Button checkbox = checkboxMap.get(projectName);
			// Index 0 is NO_BASELINE; for items [No baseline, a, b], choosing "b" gives index 2
			// and stores ("b", checkbox state), while index 0 stores nothing.
			if (combo.getSelectionIndex() > 0) {
				configurationsToProjectMap.put(projectName, new BaselineConfiguration(
						combo.getText(), checkbox.getSelection()));
			}
		}

		BaselineConfiguration.store(configurationsToProjectMap, getPreferenceStore());
	}

	@Override
	protected void performDefaults() {
		// Only the controls change here; the store keeps its old map until performOk runs
		// storeValues.
		resetToDefaults();
		super.performDefaults();
	}

	private void resetToDefaults() {
		for (String projectName : comboMap.keySet()) {
			comboMap.get(projectName).setText(NO_BASELINE);
			checkboxMap.get(projectName).setSelection(false);
		}
	}

	@Override
	protected void baselinesLoaded(String projectName) {
		// Controls are added in label, combo, checkbox order so they fill exactly one three-column
		// row of the grid.
		Label projectNameLabel = new Label(baselineGroup, SWT.NONE);
		projectNameLabel.setText(projectName);

		Combo baselineNameCombo = new Combo(
				baselineGroup, SWT.READ_ONLY);
		baselineNameCombo.setItems(getBaselineSelectionsForProject(projectName));
		baselineNameCombo
				.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		Button changedCodeFindingsCheckbox = new Button(baselineGroup, SWT.CHECK);
		changedCodeFindingsCheckbox.setText(INCLUDE_CHANGED_CODE_FINDINGS);

		comboMap.put(projectName, baselineNameCombo);
		checkboxMap.put(projectName, changedCodeFindingsCheckbox);

		// Needed because the row is added after the group was laid out; without it the new
		// controls would not be positioned.
		baselineGroup.layout();

		// This runs once per loaded project. Only the new row is initialized from the stored
		// configuration, so unsaved edits to earlier rows are kept.
		baselineNameCombo.setText(NO_BASELINE);
		BaselineConfiguration config = BaselineConfiguration.load(getPreferenceStore())
				.get(projectName);
		if (config != null) {
			baselineNameCombo.setText(config.getBaselineName());
			changedCodeFindingsCheckbox.setSelection(config.isIncludeChangedCodeFindings());
		}
	}

	@Override
	protected void noProjectsForBaselineLoadingFound() {
		Label label = new Label(baselineGroup, SWT.WRAP);
		// Spanning all three columns lets the message take the full width instead of squeezing
		// into the first cell.
		label.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(3, 1)
				.create());
		label.setText(
				"Baselines are only shown for Melnevo projects with corresponding Eclipse projects " +
						"in your workspace. Please add or configure an Eclipse project first.");
		baselineGroup.layout();
	}
}
