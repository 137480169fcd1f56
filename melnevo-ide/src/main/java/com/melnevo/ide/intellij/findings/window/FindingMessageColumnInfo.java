/*
 * Builds the main tree column of the findings window. Folder and file nodes show their fetch state
 * and finding counts, findings show their message rendered from Markdown, and file analysis
 * warnings and fetch failures show grayed text. The column creates a FindingsTreeCellRenderer that
 * holds the project and its UiPreferences service. For each row it reads the node's user object,
 * sets an icon and a tooltip, then appends styled text fragments by type. In-progress fetches get
 * a spinner and grayed names, and failed ones an error overlay. Sorting is delegated to
 * TreeNodeComparator.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.ui.EFetchState;
import com.melnevo.ide.commons.findings.ui.FetchFailure;
import com.melnevo.ide.commons.findings.ui.FileResourceNode;
import com.melnevo.ide.commons.findings.ui.FolderResourceNode;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.findings.FindingIcons;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.util.markdown.MarkdownColoredTextContainerRenderer;
import com.melnevo.ide.intellij.util.ui.MessageBundles;
import com.melnevo.ide.intellij.util.ui.TreeColumnInfoBase;

import icons.MelnevoIcons;

import java.io.Serial;
import java.util.Comparator;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class FindingMessageColumnInfo extends TreeColumnInfoBase {

    private final Project project;
    private final UiPreferences uiPreferences;

    public FindingMessageColumnInfo(Project project) {
        super(MessageBundles.getMessage(FindingMessageColumnInfo.class, "FindingMessageColumnInfo.columnName"));
        this.project = Objects.requireNonNull(project);
        // Looked up once as a project service and handed to each renderer, which reads the
        // detailed-icons flag on every paint, so a change shows on the next repaint.
        this.uiPreferences = project.getService(UiPreferences.class);
    }

    @Override
    public String getPreferredStringValue() {
        // Sizing sample shaped like a long file label with its path and count, used to estimate
        // the column's preferred width.
        return "SomeVeryLongNamedFile.java ~/Development/some/deep/path/melnevo/check/com.some-package.check" +
                "/src/java/com/package/check (1 finding)";
    }

    @Override
    protected TreeCellRenderer createTreeCellRenderer() {
        // Each call builds a new renderer sharing this column's project and preferences.
        return new FindingsTreeCellRenderer(project, uiPreferences);
    }

    private static class FindingsTreeCellRenderer extends ColoredTreeCellRenderer {

        /**
         * Shared grayed style for the count suffixes of both folder and file labels.
         */
        private static final SimpleTextAttributes COUNT_ATTRIBUTES = SimpleTextAttributes.GRAYED_ATTRIBUTES;

        @Serial
        private static final long serialVersionUID = 1L;

        private final Project project;
        private final UiPreferences uiPreferences;

        private FindingsTreeCellRenderer(Project project, UiPreferences uiPreferences) {
            this.project = Objects.requireNonNull(project);
            this.uiPreferences = Objects.requireNonNull(uiPreferences);
        }

        @Override
        public void customizeCellRenderer(@NonNull JTree tree, Object value, boolean selected, boolean expanded,
                                          boolean leaf, int row, boolean hasFocus) {
            // Assumes every value in this tree is a DefaultMutableTreeNode; any other value would
            // fail this cast with a ClassCastException.
            Object userObject = ((DefaultMutableTreeNode) value).getUserObject();

            // Set for every row, even to null, so an icon or tooltip from a previously painted row
            // does not linger on this reused component.
            setIcon(iconFor(userObject));
            setToolTipText(tooltipFor(userObject));

            // User objects of any other type get no text, and the null icon and tooltip from
            // above.
            if (userObject instanceof FolderResourceNode) {
                appendFolderResourceNode((FolderResourceNode) userObject);
            } else if (userObject instanceof FileResourceNode) {
                appendFileResourceNode((FileResourceNode) userObject);
            } else if (userObject instanceof IdeFinding) {
                appendFinding((IdeFinding) userObject);
            } else if (userObject instanceof FileAnalysisWarning) {
                appendFileAnalysisWarning((FileAnalysisWarning) userObject);
            } else if (userObject instanceof FetchFailure) {
                appendFetchFailure((FetchFailure) userObject);
            }
        }

        private @Nullable Icon iconFor(Object userObject) {
            if (userObject instanceof FolderResourceNode) {
                return iconForFolderResourceNode((FolderResourceNode) userObject);
            } else if (userObject instanceof FileResourceNode) {
                return iconForFileResourceNode((FileResourceNode) userObject);
            } else if (userObject instanceof IdeFinding) {
                return FindingIcons.getIcon((IdeFinding) userObject);
            } else if (userObject instanceof FileAnalysisWarning) {
                return FindingIcons.forFileWarnings();
            } else if (userObject instanceof FetchFailure) {
                return MelnevoIcons.Nodes.ERROR;
            }

            return null;
        }

        private static Icon iconForFolderResourceNode(FolderResourceNode node) {
            // The spinner shows while the folder itself is fetching, or while the node reports a
            // pending file fetch, even if the folder's own fetch has finished.
            if (node.state() == EFetchState.IN_PROGRESS || node.hasPendingFileFetch()) {
                return AnimatedIcon.Default.INSTANCE;
            } else {
                Icon baseIcon = AllIcons.Nodes.Folder;

                // Failure is checked before truncation, so a failed, truncated folder shows only
                // the error mark.
                if (node.state() == EFetchState.FAILED) {
                    return LayeredIcon.create(baseIcon, AllIcons.Nodes.ErrorMark);
                } else if (node.truncated()) {
                    return LayeredIcon.create(baseIcon, AllIcons.General.WarningDecorator);
                } else {
                    return baseIcon;
                }
            }
        }

        private Icon iconForFileResourceNode(FileResourceNode node) {
            // In-progress files return the spinner early and skip the base icon lookup entirely.
            if (node.state() == EFetchState.IN_PROGRESS) {
                return AnimatedIcon.Default.INSTANCE;
            }

            Icon baseIcon = baseIconForFileResourceNode(node);

            if (node.state() == EFetchState.FAILED) {
                // The error mark is layered over whichever base icon was chosen, either detailed
                // or name-based.
                return LayeredIcon.layeredIcon(new Icon[]{baseIcon, AllIcons.Nodes.ErrorMark});
            }

            return baseIcon;
        }

        private Icon baseIconForFileResourceNode(FileResourceNode node) {
            ResourceReference resource = node.localResource();

            // With detailed icons off, the icon is chosen from the resource's short display string
            // alone. Otherwise the resource is resolved to a VirtualFile so the IDE's own file
            // icon can be used.
            if (!uiPreferences.isFindingsWindowDetailedFileIcons()) {
                return MelnevoIcons.Nodes.fileTypeIcon(resource.toShortDisplayString());
            }

            VirtualFile file = ResourceReferences.toVirtualFile(resource).orElse(null);

            // The resource could not be resolved to a virtual file, so the name-based icon is used
            // as a fallback.
            if (file == null) {
                return MelnevoIcons.Nodes.fileTypeIcon(resource.toShortDisplayString());
            }

            return MelnevoIcons.Nodes.fileIcon(file, project);
        }

        private static @Nullable String tooltipFor(Object userObject) {
            if (userObject instanceof IdeFinding) {
                return tooltipForFinding((IdeFinding) userObject);
            }
            return null;
        }

        private static @Nullable String tooltipForFinding(IdeFinding finding) {
            // Only findings without a base branch get the pre-commit tooltip; findings with a base
            // branch get none.
            if (finding.getBaseBranch().isPresent()) {
                return null;
            }

            return MessageBundles.getMessage(FindingMessageColumnInfo.class,
                    "FindingMessageColumnInfo.renderedPreCommitFindingsCell.toolTipText");
        }

        private void appendFolderResourceNode(FolderResourceNode node) {
            EFetchState state = node.state();
            String path = FindingsTreeLabels.displayPath(node.localResource());
            String directory = FindingsTreeLabels.directory(path);

            // A non-empty directory part comes first, grayed, with a slash appended, followed by
            // the folder name.
            if (!directory.isEmpty()) {
                append(directory + "/", SimpleTextAttributes.GRAYED_ATTRIBUTES);
            }

            append(FindingsTreeLabels.resourceName(path), nameAttributes(state));

            // Counts appear only after a successful fetch; in-progress and failed folders show the
            // name alone.
            if (state == EFetchState.SUCCEEDED) {
                append(" ");

                if (node.truncated()) {
                    // Truncated folders use the two-argument message, so both the shown count and
                    // the total count are displayed.
                    append(MessageBundles.getMessage(FindingMessageColumnInfo.class,
                            "FindingMessageColumnInfo.truncatedCount", node.shownFindingsCount(),
                            node.totalFindingsCount()), COUNT_ATTRIBUTES);
                } else {
                    append(MessageBundles.getMessage(FindingMessageColumnInfo.class,
                            "FindingMessageColumnInfo.findingsCount", node.shownFindingsCount()), COUNT_ATTRIBUTES);
                }
            }
        }

        private static SimpleTextAttributes nameAttributes(EFetchState state) {
            // Grays the name only while fetching; succeeded and failed nodes both use regular
            // text.
            if (state == EFetchState.IN_PROGRESS) {
                return SimpleTextAttributes.GRAYED_ATTRIBUTES;
            }

            return SimpleTextAttributes.REGULAR_ATTRIBUTES;
        }

        private void appendFileResourceNode(FileResourceNode node) {
            String path = FindingsTreeLabels.displayPath(node.localResource());
            String directory = FindingsTreeLabels.directory(path);

            // File labels reverse the folder layout: the name comes first, then the grayed
            // directory after two spaces.
            append(FindingsTreeLabels.resourceName(path), nameAttributes(node.state()));

            if (!directory.isEmpty()) {
                append("  ").append(directory, SimpleTextAttributes.GRAYED_ATTRIBUTES);
            }

            // The count is the size of the file's findings list. It is hidden only while fetching,
            // so a failed file still shows a count.
            if (node.state() != EFetchState.IN_PROGRESS) {
                append(" ").append(MessageBundles.getMessage(FindingMessageColumnInfo.class,
                        "FindingMessageColumnInfo.findingsCount", node.findings().size()), COUNT_ATTRIBUTES);
            }
        }

        private void appendFinding(IdeFinding finding) {
            // The message is parsed as Markdown and appended as styled fragments into this
            // renderer.
            new MarkdownColoredTextContainerRenderer(finding.getMessage()).render(this);
        }

        private void appendFileAnalysisWarning(FileAnalysisWarning warning) {
            append(warning.getMessage(), SimpleTextAttributes.GRAY_ATTRIBUTES);
        }

        private void appendFetchFailure(FetchFailure fetchFailure) {
            // A null message falls back to the localized unknown-error text, so a failure row is
            // never left blank.
            if (fetchFailure.message() != null) {
                append(fetchFailure.message(), SimpleTextAttributes.GRAY_ATTRIBUTES);
            } else {
                String unknownError = MessageBundles.getMessage(FindingMessageColumnInfo.class,
                        "FindingMessageColumnInfo.fetchFailure.unknownError");
                append(unknownError, SimpleTextAttributes.GRAY_ATTRIBUTES);
            }
        }
    }

    @Override
    public Comparator<DefaultMutableTreeNode> getComparator() {
        // A new comparator is returned on every call.
        return new TreeNodeComparator();
    }

}
