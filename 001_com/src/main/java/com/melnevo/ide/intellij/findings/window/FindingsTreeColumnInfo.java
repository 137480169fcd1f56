/*
 * Defines the tree column of the findings tree table. Its renderer draws a remote resource node as
 * its uniform path, a grey count of its children and a file-type icon. It draws a finding node as
 * its message and an assessment icon, plus a tooltip when the finding has no base branch. The
 * comparator sorts nodes by the same labels the renderer shows. Findings without a base branch
 * also get an overlay on their icon.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.intellij.util.ComparatorUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;
import com.melnevo.ide.intellij.util.ui.TreeColumnInfoBase;

import icons.MelnevoIcons;

import java.util.Comparator;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree column used in the findings tree table
 */
class FindingsTreeColumnInfo extends TreeColumnInfoBase {

    /**
     * Constructor
     *
     * @param name Name of the column.
     */
    FindingsTreeColumnInfo(String name) {
        super(name);
    }

    @NotNull
    @Override
    public String getPreferredStringValue() {
        // The column width is derived from this string, so it is long enough to show whole finding messages.
        return "Some extremely long, long, long finding message";
    }

    @Override
    protected TreeCellRenderer createTreeCellRenderer() {
        return new FindingsTreeCellRenderer();
    }

    /**
     * Cell renderer which renders the tree including the number of children and decides which elements to show as grey.
     */
    class FindingsTreeCellRenderer extends ColoredTreeCellRenderer {

        @Override
        public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
                                          boolean leaf, int row, boolean hasFocus) {
            // The cast requires every tree value to be a DefaultMutableTreeNode. A node whose user
            // object is neither a resource nor a finding gets no text or icon.
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
            Object userObject = treeNode.getUserObject();
            if (userObject instanceof RemoteResourceReference) {
                // The findings of a resource are its child nodes, so the child count is passed in
                // as the number shown in grey.
                renderRemoteResource((RemoteResourceReference) userObject, treeNode.getChildCount());
            } else if (userObject instanceof Finding) {
                renderFinding((Finding) userObject);
            }
        }

        private void renderRemoteResource(RemoteResourceReference remoteResource, int findingsCount) {
            append(toLabel(remoteResource));
            append(" ");
            append(
                    MessageBundles.getMessage(getClass(), "FindingsColumnInfos.renderedRemoteResourceCell.pattern",
                            findingsCount),
                    SimpleTextAttributes.GRAY_ATTRIBUTES);
            setIcon(toIcon(remoteResource));
        }

        private void renderFinding(Finding finding) {
            append(toLabel(finding));
            setToolTipText(toTooltip(finding));
            setIcon(toIcon(finding));
        }
    }

    @Nullable
    @Override
    public Comparator getComparator() {
        // Each node is reduced to its user object, and ComparatorUtils.compareIf then compares
        // resources by path label and findings by message, each in natural String order.
        return Comparator
                .comparing((Function<TreeNode, Object>) node -> ((DefaultMutableTreeNode) node).getUserObject(),
                        ComparatorUtils
                                .compareIf(RemoteResourceReference.class, this::toLabel, Comparator.naturalOrder())
                                .thenComparing(ComparatorUtils.compareIf(Finding.class, this::toLabel,
                                        Comparator.naturalOrder())));
    }

    private String toLabel(RemoteResourceReference remoteResource) {
        return remoteResource.getUniformPath().toString();
    }

    private Icon toIcon(RemoteResourceReference remoteResource) {
        // The icon is chosen from the last path segment only, so a path ending in a name like
        // Foo.java gets whatever icon the file type manager registers for that file name.
        return FileTypeManager.getInstance()
                .getFileTypeByFileName(remoteResource.getUniformPath().getLastSegment()).getIcon();
    }

    private String toLabel(Finding finding) {
        return finding.getMessage();
    }

    private String toTooltip(Finding finding) {
        // Findings with a base branch get a null tooltip, which leaves the cell without a tooltip.
        // Only findings without one show the message-bundle text.
        if (finding.getBaseBranch().isPresent()) {
            return null;
        }
        return MessageBundles
                .getMessage(getClass(), "FindingsColumnInfos.renderedPreCommitFindingsCell.toolTipText");
    }

    private Icon toIcon(Finding finding) {
        Icon icon;
        EAssessment assessment = finding.getAssessment();
        // Only RED and YELLOW assessments have icons. Any other value throws
        // IllegalArgumentException with the assessment name, and this happens while the cell is
        // being rendered.
        switch (assessment) {
            case RED:
                icon = MelnevoIcons.Nodes.RED_FINDING;
                break;
            case YELLOW:
                icon = MelnevoIcons.Nodes.YELLOW_FINDING;
                break;
            default:
                throw new IllegalArgumentException(assessment.name());
        }
        // A finding without a base branch gets its assessment icon layered with
        // AllIcons.Actions.New, which sets it apart from findings that have a base branch.
        if (finding.getBaseBranch().isPresent()) {
            return icon;
        }
        return new LayeredIcon(icon, AllIcons.Actions.New);
    }
}
