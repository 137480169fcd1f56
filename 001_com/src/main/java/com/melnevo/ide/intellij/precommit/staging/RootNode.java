/*
 * Root of the staging checkbox tree, with one UploadTargetNode child per target of the session. It
 * turns the checked state back into a target-to-items map for the dialog's result, and it
 * validates the whole selection.
 */
package com.melnevo.ide.intellij.precommit.staging;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.CheckedTreeNode;
import com.melnevo.ide.commons.precommit.PreCommitSession;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

class RootNode extends StagingDialogNode {

	RootNode(PreCommitSession session, IValidationListener validationListener) {
		super(validationListener);
		for (UploadTarget uploadTarget : session.getUploadTargets()) {
			add(new UploadTargetNode(uploadTarget, session, validationListener));
		}
	}

	/**
	 * Targets with no checked descendant are left out, so every key in the map has a non-empty
	 * item set.
	 */
	Map<UploadTarget, Set<UploadItem>> getCheckedItemsMap() {
		return childrenAsStream()
				.map(UploadTargetNode.class::cast)
				.filter(StagingDialogNode::isAnyDescendantChecked)
				.collect(Collectors.toMap(
						UploadTargetNode::getUploadTarget,
						uploadTargetNode -> uploadTargetNode.getCheckedUploadItems().collect(Collectors.toSet())
				));
	}

	@Override
	ValidationInfo doValidate() {
		if (!isAnyDescendantChecked()) {
			return new ValidationInfo("Selection cannot be empty");
		}

		ValidationInfo childrenValidationInfo = validateChildren(x -> true);
		if (childrenValidationInfo != null) {
			return childrenValidationInfo;
		}

		return childrenAsStream()
				// node is always a target
				.map(StagingDialogNode.class::cast)
				.map(targetNode -> targetNode.validateChildren(CheckedTreeNode::isChecked))
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}
}
