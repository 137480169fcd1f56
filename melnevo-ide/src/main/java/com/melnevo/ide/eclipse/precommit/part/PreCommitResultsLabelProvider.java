/*
 * Supplies text and icons for one column of the pre-commit results tree, with one instance per
 * column index. getStyledText handles finding rows first, since they have content in every column,
 * and gives other node kinds text only in the findings column. getImage likewise draws icons only
 * in that column. A WaitingTreeNode around a target slot marks an analysis that is still running.
 */
package com.melnevo.ide.eclipse.precommit.part;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.LineRange;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.eclipse.util.viewers.WaitingTreeNode;
import java.util.Objects;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;

/**
 * Labels one column of the pre-commit results tree, whose nodes hold a {@link TargetSlot} (the analysed server,
 * project and branch), a {@link RemoteResourceReference} (a file) or a {@link FindingUpdate}; a waiting slot has a
 * single text child.
 */
class PreCommitResultsLabelProvider extends LabelProvider implements IStyledLabelProvider {

	/**
	 * Workbench shared images belong to the workbench, so this provider never disposes them.
	 */
	private final ISharedImages sharedImages;

	/**
	 * Index of the column this instance labels, compared against the part's column constants.
	 */
	private final int column;

	/** Constructor for the column with the given index (see the {@code *_COLUMN_INDEX} constants of the part). */
	PreCommitResultsLabelProvider(ISharedImages sharedImages, int column) {
		this.sharedImages = Objects.requireNonNull(sharedImages);
		this.column = column;
	}

	@Override
	public StyledString getStyledText(Object element) {
		// Elements must be TreeNodes; the value inside decides the label.
		Object value = ((TreeNode) element).getValue();
		if (value instanceof FindingUpdate update) {
			return getFindingText(update);
		}
		// Rows that are not findings get empty text in every column except the findings column.
		if (column != PreCommitResultsPart.FINDINGS_COLUMN_INDEX) {
			return new StyledString();
		}
		if (value instanceof TargetSlot slot) {
			// For example, project core on branch dev gives "core (dev)" followed by the server
			// URL in qualifier style.
			StyledString text = new StyledString(slot.getProjectId() + " (" + slot.getPreCommitBranch() + ")");
			text.append(" " + slot.getServerUrl(), StyledString.QUALIFIER_STYLER);
			// The check is on the node, not its value, so the same slot shows the suffix only
			// while it is wrapped in a WaitingTreeNode.
			if (element instanceof WaitingTreeNode) {
				text.append(" - analysing...", StyledString.DECORATIONS_STYLER);
			}
			return text;
		}
		if (value instanceof RemoteResourceReference resource) {
			return new StyledString(resource.getCodePath().toString());
		}
		// Any other value, such as a plain text child, shows its string form in decoration style,
		// and null shows "null".
		return new StyledString(String.valueOf(value), StyledString.DECORATIONS_STYLER);
	}

	private StyledString getFindingText(FindingUpdate update) {
		Finding finding = update.getUpdatedFinding();
		switch (column) {
		case PreCommitResultsPart.FINDINGS_COLUMN_INDEX:
			StyledString text = new StyledString(finding.getMessage());
			// Appends the update type's enum name in lower case, in brackets and decoration style.
			text.append(" [" + update.getType().name().toLowerCase() + "]", StyledString.DECORATIONS_STYLER);
			return text;
		case PreCommitResultsPart.CATEGORY_COLUMN_INDEX:
			return new StyledString(finding.getCategory());
		case PreCommitResultsPart.GROUP_COLUMN_INDEX:
			return new StyledString(finding.getGroup());
		case PreCommitResultsPart.LINES_COLUMN_INDEX:
			LineRange lines = finding.getPrimaryLineRange();
			// An unspecified range leaves the lines column empty.
			if (lines.isUnspecified()) {
				return new StyledString();
			}
			return new StyledString(lines.isSingleLine() ? Integer.toString(lines.getFirstLine())
					: lines.getFirstLine() + "-" + lines.getLastLine());
		default:
			return new StyledString();
		}
	}

	@Override
	public Image getImage(Object element) {
		// Icons appear only in the findings column, so the other cells are text only.
		if (column != PreCommitResultsPart.FINDINGS_COLUMN_INDEX) {
			return null;
		}
		Object value = ((TreeNode) element).getValue();
		if (value instanceof FindingUpdate update) {
			// RED maps to the error icon and YELLOW to the warning icon; every other assessment
			// gets the info icon.
			switch (update.getUpdatedFinding().getAssessment()) {
			case RED:
				return sharedImages.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
			case YELLOW:
				return sharedImages.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
			default:
				return sharedImages.getImage(ISharedImages.IMG_OBJS_INFO_TSK);
			}
		}
		if (value instanceof RemoteResourceReference) {
			return sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);
		}
		// Target slots use the folder icon whether or not they are still waiting.
		if (value instanceof TargetSlot) {
			return sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
		}
		return null;
	}
}
