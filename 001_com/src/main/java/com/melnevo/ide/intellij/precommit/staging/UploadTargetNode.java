/*
 * Tree node for one upload target. It reads the target's item-count and item-size limits from the
 * session and adds one UploadItemNode child per item, sorted. It reports which children are
 * checked and fails validation when too many are checked.
 */
package com.melnevo.ide.intellij.precommit.staging;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.CheckedTreeNode;
import com.melnevo.ide.commons.precommit.PreCommitSession;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

class UploadTargetNode extends StagingDialogNode {
	private final UploadTarget uploadTarget;
	private final int maxItemCount;

	UploadTargetNode(UploadTarget model, PreCommitSession session, IValidationListener validationListener) {
		super(validationListener);
		this.uploadTarget = model;
		// Both limits are read once, here, and the size limit is handed to every child item node.
		this.maxItemCount = session.getMaxItemCountForTarget(model);
		long maxItemSize = session.getMaxItemSizeForTarget(model);
		Set<UploadItem> uploadItems = session.getUploadItems(model);
		// Children are sorted by display string, so items appear in a stable alphabetical order.
		uploadItems.stream()
				.sorted(Comparator.comparing(uploadItem -> uploadItem.getResource().toDisplayString()))
				.forEach(uploadItem -> add(new UploadItemNode(uploadItem, maxItemSize, validationListener)));
	}

	UploadTarget getUploadTarget() {
		return uploadTarget;
	}

	Stream<UploadItem> getCheckedUploadItems() {
		// The cast holds because the constructor adds only UploadItemNode children.
		return childrenAsStream()
				.map(UploadItemNode.class::cast)
				.filter(CheckedTreeNode::isChecked)
				.map(UploadItemNode::getUploadItem);
	}

	@Override
	ValidationInfo doValidate() {
		// The limit is inclusive: with a limit of 100, 100 checked items pass and 101 fail.
		if (getCheckedUploadItems().count() <= maxItemCount) {
			return null;
		}
		// The arguments are out of order: {0} is the limit, {2} the project id and {1} the server
		// id. For example: "Limit of 1,000 files violated for proj @ srv." MessageFormat adds
		// locale grouping to the number.
		return new ValidationInfo(MessageFormat.format("Limit of {0} files violated for {2} @ {1}.",
													   maxItemCount, uploadTarget.getTargetSlot().getServerId(),
													   uploadTarget.getTargetSlot().getProjectId()));
	}
}
