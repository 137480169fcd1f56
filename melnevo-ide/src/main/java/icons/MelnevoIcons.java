/*
 * Collects the plugin's icons as constants, grouped by the part of the UI that shows them. Each
 * nested class sets its constants once, when that class is first used. Most constants load SVG
 * files from the classpath through IconLoader, relative to MelnevoIcons' class loader. Others
 * point straight at the platform's AllIcons, and a few combine several icons into one animated or
 * layered icon. The two methods in Nodes are the only entries that build icons on demand: they ask
 * FileTypeManager or IconUtil each time instead of keeping a constant.
 */
package icons;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.IconUtil;

import javax.swing.Icon;

public class MelnevoIcons {

    public static class StatusBar {
        public static class FetchState {
            /**
             * Resource paths are absolute on the classpath and resolved through MelnevoIcons'
             * class loader.
             */
            public static final Icon NOT_YET_FETCHED = IconLoader.getIcon("/icons/statusbar/fetchNotYetFetched.svg",
                    MelnevoIcons.class);
            /**
             * Cycles through its four frames, 500 ms each, in array order: success, the two
             * transition frames, then not yet fetched, and then starts over. NOT_YET_FETCHED is
             * declared above this field because static fields are set in textual order. A
             * simple-name reference to it from an earlier initializer would not compile.
             */
            public static final Icon PENDING = new AnimatedIcon(500,
                    new Icon[]{IconLoader.getIcon("/icons/statusbar/fetchSuccessful.svg", MelnevoIcons.class),
                            IconLoader.getIcon("/icons/statusbar/fetchPendingTransition1.svg", MelnevoIcons.class),
                            IconLoader.getIcon("/icons/statusbar/fetchPendingTransition2.svg", MelnevoIcons.class),
                            NOT_YET_FETCHED});
            /**
             * Loads the same SVG as the first PENDING frame, so the finished state matches where
             * the animation's cycle begins.
             */
            public static final Icon SUCCESS = IconLoader.getIcon("/icons/statusbar/fetchSuccessful.svg",
                    MelnevoIcons.class);
            public static final Icon ERROR = IconLoader.getIcon("/icons/statusbar/fetchError.svg",
                    MelnevoIcons.class);
        }
    }

    public static class ToolWindows {
        /**
         * Both tool window icons are loaded when ToolWindows is first touched, not when a window
         * opens.
         */
        public static final Icon FINDINGS = IconLoader.getIcon("/icons/windows/findings.svg", MelnevoIcons.class);
        public static final Icon CHECK_DESCRIPTION = IconLoader.getIcon("/icons/windows/checkDescription.svg", MelnevoIcons.class);
    }


    public static class Toolbars {
        public static class FetchState {
            public static final Icon NOT_YET_FETCHED = IconLoader.getIcon("/icons/toolbars/fetchNotYetFetched.svg", MelnevoIcons.class);
            /**
             * Same frame order and 500 ms timing as the status bar animation, but its SVGs come
             * from the toolbars folder.
             */
            public static final Icon PENDING = new AnimatedIcon(500,
                    new Icon[]{IconLoader.getIcon("/icons/toolbars/fetchSuccessful.svg", MelnevoIcons.class),
                            IconLoader.getIcon("/icons/toolbars/fetchPendingTransition1.svg", MelnevoIcons.class),
                            IconLoader.getIcon("/icons/toolbars/fetchPendingTransition2.svg", MelnevoIcons.class),
                            NOT_YET_FETCHED});
            public static final Icon SUCCESS = IconLoader.getIcon("/icons/toolbars/fetchSuccessful.svg", MelnevoIcons.class);
            public static final Icon ERROR = IconLoader.getIcon("/icons/toolbars/fetchError.svg", MelnevoIcons.class);
        }
    }

    public static class Actions {
        public static final Icon MELNEVO = IconLoader.getIcon("/icons/actions/melnevo.svg", MelnevoIcons.class);
        /**
         * Platform icons are referenced as the same objects AllIcons holds; only the SVG-based
         * entries load files of their own.
         */
        public static final Icon REFRESH = AllIcons.Actions.Refresh;
        public static final Icon FOLLOW_SELECTION = AllIcons.General.AutoscrollFromSource;
        public static final Icon ENABLE_AUTOMATIC_PRECOMMIT_ANALYSIS = AllIcons.Toolwindows.ToolWindowChanges;
        public static final Icon OPEN_IN_BROWSER = AllIcons.Nodes.PpWeb;
        public static final Icon SHOW_ASSESSMENT_IN_EDITOR_GUTTER =
                IconLoader.getIcon("/icons/actions/showAssessmentInEditorGutter.svg", MelnevoIcons.class);
        /**
         * The layers are painted in array order, so the scratch icon is drawn over the Melnevo
         * logo.
         */
        public static final Icon SHOW_ONLY_PRE_COMMIT_FINDINGS_IN_EDITOR_GUTTER = new LayeredIcon(
                IconLoader.getIcon("/icons/actions/melnevo.svg", MelnevoIcons.class),
                AllIcons.Actions.Scratch);
        public static final Icon VERIFY_IDE_CONFIGURATION = AllIcons.Ide.ConfigFile;
        public static final Icon SHOW_FINDINGS_IN_PROBLEMS_TAB =
                IconLoader.getIcon("/icons/actions/showFindingsInProblemsTab.svg", MelnevoIcons.class);
        public static final Icon FLAG_FINDING_AS_FALSE_POSITIVE = AllIcons.Toolwindows.ToolWindowDebugger;
        public static final Icon FLAG_FINDING_AS_TOLERATED = AllIcons.RunConfigurations.TestPassedIgnored;
        public static final Icon DETAILED_FILE_ICONS = AllIcons.FileTypes.Any_type;
        public static final Icon NAVIGATE_WITH_SINGLE_CLICK = AllIcons.General.AutoscrollToSource;
    }


    public static class Nodes {
        public static final Icon YELLOW_FINDING = AllIcons.General.Warning;
        /**
         * Holds the same AllIcons object as ERROR below, so the two cannot be told apart by their
         * icon.
         */
        public static final Icon RED_FINDING = AllIcons.General.Error;
        public static final Icon FILE_WARNING = AllIcons.General.Information;
        /**
         * Shown for a failed fetch in the findings tree.
         */
        public static final Icon ERROR = AllIcons.General.Error;

        /**
         * The icon of the file type that the name's extension stands for. Needs no file, so it also works for
         * resources that do not exist locally.
         */
        public static Icon fileTypeIcon(String fileName) {
            // The lookup uses only the name, e.g. "Main.java" gives the icon of whatever file type
            // is registered for ".java". When the resolved type has no icon, the generic Any_type
            // icon is used instead.
            Icon icon = FileTypeManager.getInstance().getFileTypeByFileName(fileName).getIcon();
            return icon != null ? icon : AllIcons.FileTypes.Any_type;
        }

        /**
         * The icon the IDE shows for the file, e.g. in the project view (with the read-only state and the icons of
         * other plugins).
         */
        public static Icon fileIcon(VirtualFile file, Project project) {
            // ICON_FLAG_READ_STATUS adds the lock overlay for files that are not writable. The
            // project gives icon providers the context they need for project-specific icons.
            return IconUtil.getIcon(file, Iconable.ICON_FLAG_READ_STATUS, project);
        }
    }

    /**
     * Small overlays painted on top of node icons.
     */
    public static class NodeModifiers {
        /**
         * Marks findings of a pre-commit analysis.
         */
        public static final Icon PRECOMMIT = IconLoader.getIcon("/icons/nodes/precommitModifier.svg", MelnevoIcons.class);
    }

    public static class Notifications {
        /**
         * Private; it serves only as the bottom layer of the three public notification icons.
         */
        private static final Icon MELNEVO = IconLoader.getIcon("/icons/notifications/melnevo.svg", MelnevoIcons.class);
        /**
         * LayeredIcon.create stacks the status mark on top of the logo, so all three icons share
         * the same base and differ only in the mark.
         */
        public static final Icon ERROR = LayeredIcon.create(MELNEVO, AllIcons.Nodes.ErrorMark);
        public static final Icon WARNING = LayeredIcon.create(MELNEVO, AllIcons.Nodes.WarningMark);
        public static final Icon DONE = LayeredIcon.create(MELNEVO, AllIcons.Nodes.DoneMark);
    }

    public static class ServerStates {
        /**
         * Server connection states reuse the platform's test-result icons: passed, ignored, error
         * and unknown.
         */
        public static final Icon REACHABLE = AllIcons.RunConfigurations.TestPassed;
        public static final Icon NOT_CONFIGURED = AllIcons.RunConfigurations.TestIgnored;
        public static final Icon UNREACHABLE = AllIcons.RunConfigurations.TestError;
        public static final Icon PENDING = AllIcons.RunConfigurations.TestUnknown;
        public static final Icon LICENSE_INVALID = AllIcons.Toolwindows.Problems;
    }

    public static class FileIcons{
        /**
         * Loaded from the fileIcons folder, with the same path rules as the other SVG constants.
         */
        public static final Icon MELNEVO_TOML = IconLoader.getIcon("/icons/fileIcons/melnevoToml.svg", MelnevoIcons.class);
    }
}
