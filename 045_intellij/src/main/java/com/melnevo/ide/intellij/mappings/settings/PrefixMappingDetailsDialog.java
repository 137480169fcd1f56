/*
 * Shows a modal dialog with two text fields, one for a local prefix and one for a Melnevo prefix,
 * which are prefilled when an existing mapping is being edited. The constructor builds the Swing
 * form first, then sets the title and field text, then works out which local prefixes are taken,
 * and calls init last. doValidate and outside callers both read the current field text through
 * getMapping, which builds a new PrefixMapping each time. Validation compares only the local
 * prefix against the taken list.
 */
package com.melnevo.ide.intellij.mappings.settings;

import com.google.common.base.Preconditions;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.intellij.util.ui.I18nUtils;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Dialog for adding or editing one prefix mapping. It rejects a local prefix that another existing
 * mapping already uses; the Melnevo prefix is not checked.
 */
public class PrefixMappingDetailsDialog extends DialogWrapper {

	/**
	 * Local prefixes of the existing mappings minus one occurrence of the edited mapping's prefix.
	 * It is set once in the constructor and only read by doValidate, and it may hold duplicates.
	 */
	private final List<String> forbiddenLocalPrefixes;
	private JPanel component;
	private JBTextField textFieldLocalPrefix;
	private JBTextField textFieldMelnevoPrefix;

	protected PrefixMappingDetailsDialog(
			JComponent parent,
			List<PrefixMapping> existingMappings,
			@Nullable PrefixMapping editedMapping
	) {
		super(parent, true);

		// Must run before the fields are filled, because it creates the text fields and the panel;
		// calling setText earlier would hit null fields.
		setupUI();

		// When editing, the mapping must equal one of the existing mappings, otherwise an
		// IllegalArgumentException is thrown.
		Preconditions.checkArgument(editedMapping == null || existingMappings.contains(editedMapping));
		if (editedMapping == null) {
			super.setTitle(I18nUtils.getMessage(
					this.getClass(),
					"PrefixMappingDetailsDialog.title.addMapping"
			));
		} else {
			super.setTitle(I18nUtils.getMessage(
					this.getClass(),
					"PrefixMappingDetailsDialog.title.editMapping"
			));
			textFieldMelnevoPrefix.setText(editedMapping.getMelnevoPrefix());
			textFieldLocalPrefix.setText(editedMapping.getLocalPrefix());
		}

		forbiddenLocalPrefixes = computeForbiddenLocalPrefixes(existingMappings, editedMapping);

		// Runs last because DialogWrapper.init asks createCenterPanel for the panel, which setupUI
		// has already built by this point.
		super.init();
	}

	private List<String> computeForbiddenLocalPrefixes(
			List<PrefixMapping> existingMappings, @Nullable PrefixMapping editedMapping
	) {
		List<String> forbiddenLocalPrefixes = existingMappings.stream().map(PrefixMapping::getLocalPrefix)
				.collect(Collectors.toList());
		if (editedMapping != null) {
			// List.remove drops only the first equal entry, so an edit may keep its own prefix.
			// For example, with existing locals "src", "src", "lib", editing one "src" leaves
			// "src", "lib" forbidden, so keeping "src" still fails while another mapping uses it.
			forbiddenLocalPrefixes.remove(editedMapping.getLocalPrefix());
		}
		return forbiddenLocalPrefixes;
	}

	@Nullable
	@Override
	protected JComponent createCenterPanel() {
		return component;
	}

	@Nullable
	@Override
	public JComponent getPreferredFocusedComponent() {
		return textFieldLocalPrefix;
	}

	@Nullable
	@Override
	protected ValidationInfo doValidate() {
		PrefixMapping newMapping = getMapping();
		// The check uses exact, case-sensitive equality with no trimming, so "src " is accepted
		// even when "src" is taken. An empty local prefix is rejected only if another mapping also
		// has an empty one.
		if (forbiddenLocalPrefixes.contains(newMapping.getLocalPrefix())) {
			return new ValidationInfo(I18nUtils.getMessage(
					this.getClass(),
					"PrefixMappingDetailsDialog.validationInfo.message"
			));
		}
		// Null tells DialogWrapper that the input is valid.
		return null;
	}

	public PrefixMapping getMapping() {
		String localPrefix = textFieldLocalPrefix.getText();
		String melnevoPrefix = textFieldMelnevoPrefix.getText();
		return new PrefixMapping(localPrefix, melnevoPrefix);
	}

	private void setupUI() {
		JPanel panel1 = new JPanel();
		component = panel1;
		// Four rows and two columns: row 0 is the local prefix, row 1 a 20 px gap, row 2 the
		// Melnevo prefix, row 3 a filler.
		panel1.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		JBTextField jBTextField1 = new JBTextField();
		textFieldLocalPrefix = jBTextField1;
		panel1.add(jBTextField1,
				new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
						GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
						GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
						false));
		JBTextField jBTextField2 = new JBTextField();
		textFieldMelnevoPrefix = jBTextField2;
		panel1.add(jBTextField2,
				new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
						GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
						GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
						false));
		// Sits in the field column on the gap row, with a minimum width of 200 px and a preferred
		// width of 250 px, which sizes that column.
		final Spacer spacer1 = new Spacer();
		panel1.add(spacer1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK,
				new Dimension(200, -1), new Dimension(250, -1), null, 0, false));
		// Fixes the gap row between the two fields at 20 px high.
		final Spacer spacer2 = new Spacer();
		panel1.add(spacer2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 20), new Dimension(-1, 20),
				0, false));
		JBLabel jBLabel1 = new JBLabel();
		this.$$$loadLabelText$$$(jBLabel1,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/mappings/settings/bundle")
						.getString("PrefixMappingDetailsDialog.melnevoPrefixLabel.text"));
		// The Melnevo label sits in row 2 beside its field, right-aligned and capped at 26 px
		// high.
		panel1.add(jBLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
				new Dimension(-1, 26), 0, false));
		JBLabel jBLabel2 = new JBLabel();
		this.$$$loadLabelText$$$(jBLabel2,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/mappings/settings/bundle")
						.getString("PrefixMappingDetailsDialog.localPrefixLabel.text"));
		panel1.add(jBLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
				new Dimension(-1, 26), 0, false));
		// Filler in the last row that takes spare vertical space, so the fields stay at the top
		// when the dialog grows.
		final Spacer spacer3 = new Spacer();
		panel1.add(spacer3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				new Dimension(-1, 0), null, null, 0, false));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns the same panel that createCenterPanel hands to the dialog.
		return component;
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$loadLabelText$$$(JLabel component, String text) {
		// Removes '&' markers from the text. The first '&' followed by another character marks
		// that character as the mnemonic, "&&" gives a literal '&', and a trailing '&' is dropped.
		// For example, "Local &prefix" becomes "Local prefix" with mnemonic 'p' at index 6, and
		// "A&&B" becomes "A&B" with no mnemonic.
		StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&') {
				i++;
				if (i == text.length()) {
					break;
				}
				if (!haveMnemonic && text.charAt(i) != '&') {
					haveMnemonic = true;
					mnemonic = text.charAt(i);
					mnemonicIndex = result.length();
				}
			}
			result.append(text.charAt(i));
		}
		component.setText(result.toString());
		if (haveMnemonic) {
			component.setDisplayedMnemonic(mnemonic);
			component.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

}
