/*
 * Draws the staging tree's cells. Target rows show a bold line with project, server, branch and
 * commit time, plus a gray count of checked items. Item rows are colored by change kind and show a
 * file-type icon and a remote-path tooltip. Both kinds call doValidate each time they are drawn,
 * and a failing node gets a red wavy underline and a "Problem" tooltip.
 */
package com.melnevo.ide.intellij.precommit.staging;

import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JTree;

import org.solmerio.engine.index.shared.CommitDescriptor;

class StagingDialogNodeRenderer extends CheckboxTree.CheckboxTreeCellRenderer {

	private final FileTypeManager fileTypeManager = FileTypeManager.getInstance();

	/**
	 * Nodes of any other type, such as the hidden root, get no text.
	 */
	public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
								  boolean hasFocus) {
		if (value instanceof UploadItemNode) {
			renderItemNode((UploadItemNode) value);
		} else if (value instanceof UploadTargetNode) {
			renderTargetNode((UploadTargetNode) value);
		}
	}

	private void renderTargetNode(UploadTargetNode targetNode) {
		ColoredTreeCellRenderer cellRenderer = getTextRenderer();

		// Validation is recomputed on each paint, so the row reflects the current check state
		// without cached results.
		ValidationInfo validationInfo = targetNode.doValidate();

		SimpleTextAttributes textAttributes = SimpleTextAttributes.merge(new SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, null),
																  getTextAttributes(validationInfo));

		TargetSlot slot = targetNode.getUploadTarget().getTargetSlot();
		CommitDescriptor baseCommit = targetNode.getUploadTarget().getBaseCommit();
		// Argument {1} is the project id and {0} the server id, so the text reads "project @
		// server (branch name, commit time)"; the timestamp is read as epoch milliseconds.
		String renderText = MessageFormat
				.format("{1} @ {0} (branch {2}, {3})", slot.getServerId(), slot.getProjectId(),
						baseCommit.getBranchName(), new Date(baseCommit.getTimestamp()));
		cellRenderer.append(renderText, textAttributes);
		long checkedChildren = targetNode.getCheckedUploadItems().count();
		// Choice pattern: 0 gives an empty string, 1 gives "  1 File selected for upload", and 3
		// gives "  3 Files selected for upload".
		String secondaryText = MessageFormat
				.format("{0,choice,0#|1#  {0} File selected for upload |1<  {0} Files selected for upload}",
						checkedChildren);
		cellRenderer.append(secondaryText, SimpleTextAttributes.GRAY_ATTRIBUTES);

		// Set to null when the node is valid, so this reused renderer does not carry a previous
		// row's tooltip over.
		String toolTipText = null;
		if (validationInfo != null) {
			toolTipText = MessageFormat.format("Problem: {0}", validationInfo.message);
		}
		this.setToolTipText(toolTipText);
	}

	private void renderItemNode(UploadItemNode itemNode) {
		ColoredTreeCellRenderer cellRenderer = getTextRenderer();

		UploadItem uploadItem = itemNode.getUploadItem();
		ResourceReference uploadResource = uploadItem.getResource();

		ValidationInfo validationInfo = itemNode.doValidate();

		SimpleTextAttributes textAttributes =
				SimpleTextAttributes.merge(new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, getItemColor(uploadItem)),
										   getTextAttributes(validationInfo));

		cellRenderer.append(uploadResource.toShortDisplayString(), textAttributes);

		cellRenderer.append("  " + uploadResource.toDisplayString(), SimpleTextAttributes.GRAYED_ATTRIBUTES);

		// The icon comes from the file type matched against the resource URI's path, so it follows
		// the file name's extension.
		Icon baseIcon = fileTypeManager.getFileTypeByFileName(uploadResource.toUri().getPath()).getIcon();
		cellRenderer.setIcon(baseIcon);

		String toolTipText = MessageFormat.format("Remote path: {0}", uploadItem.getRemoteResource().getUniformPath());
		if (validationInfo != null) {
			// Wrapped in HTML so the problem appears on a second tooltip line.
			toolTipText = "<html>" + toolTipText + "<br>" +
					MessageFormat.format("Problem: {0}", validationInfo.message) + "</html>";
		}
		this.setToolTipText(toolTipText);
	}

	/**
	 * Valid nodes keep regular attributes; invalid ones get a red wavy underline merged over their
	 * base style.
	 */
	private static SimpleTextAttributes getTextAttributes(ValidationInfo validationInfo) {
		if (validationInfo == null) {
			return SimpleTextAttributes.REGULAR_ATTRIBUTES;
		}
		return new SimpleTextAttributes(SimpleTextAttributes.STYLE_WAVED,
										null, JBColor.RED);
	}

	private static Color getItemColor(UploadItem uploadItem) {
		switch (uploadItem.getChange()) {
			case REMOVED:
				return FileStatus.DELETED.getColor();
			case ADDED:
				return FileStatus.ADDED.getColor();
			case MODIFIED:
				return FileStatus.MODIFIED.getColor();
		}
		// A change value other than removed, added or modified stops rendering with this
		// exception.
		throw new IllegalArgumentException("Unknown change type");
	}

}
