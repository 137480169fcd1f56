package com.melnevo.ide.intellij.precommit.staging;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;
import com.melnevo.ide.commons.precommit.PreCommitSession;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * A dialog to select which items to upload for pre-commit analysis.
 */
public class StagingDialog extends DialogWrapper implements StagingDialogNode.IValidationListener {

	private final RootNode rootNode;

	/**
	 *
	 * @param parent Parent window to use for dialog position, or null.
	 * @param session The session of items to upload.
	 */
	public StagingDialog(Component parent, PreCommitSession session) {
		// rootNode must be assigned before init(), because init() builds the center panel from it.
		super(parent, true);
		super.setTitle("Upload Files for Pre-Commit Analysis");
		super.setOKButtonText("Upload");
		rootNode = new RootNode(session, this);
		init();
		// Runs once right after construction so the OK state and error text match the initial
		// checkbox state.
		triggerRevalidation();
	}

	/**
	 * If {@link #isOK} returns true, this returns the filtered session of items that should be uploaded.
	 */
	public PreCommitSession getResultAsSession() {
		return new PreCommitSession(rootNode.getCheckedItemsMap());
	}

	@Override
	public void triggerRevalidation() {
		// A null result means the current selection is valid. Otherwise the first problem found
		// disables OK and is shown as the error text.
		ValidationInfo result = rootNode.doValidate();
		boolean hasError = result != null;
		getOKAction().setEnabled(!hasError);
		if (hasError) {
			setErrorText(result.message);
		} else {
			setErrorText(null);
		}
	}

	@Override
	protected JComponent createCenterPanel() {
		CheckboxTree stagedResourcesTree = new CheckboxTree(new StagingDialogNodeRenderer(), rootNode);
		stagedResourcesTree.setRootVisible(false);
		// Registration is needed for the tooltips set by the renderer to appear.
		ToolTipManager.sharedInstance().registerComponent(stagedResourcesTree);
		// getRowCount() grows as rows expand, so newly revealed child rows are expanded too and
		// the whole tree ends up open.
		for (int i = 0; i < stagedResourcesTree.getRowCount(); i++) {
			stagedResourcesTree.expandRow(i);
		}
		JBScrollPane scrollPane = new JBScrollPane(stagedResourcesTree);
		// JBUI.size scales the 850 x 550 size for the current screen scaling.
		scrollPane.setPreferredSize(JBUI.size(850, 550));
		return scrollPane;
	}
}
