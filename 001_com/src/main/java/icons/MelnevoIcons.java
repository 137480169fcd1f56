/*
 * Holds shared icon constants for the plugin. Some are loaded from bundled resource paths through
 * IconLoader when the class is first initialized. The others are aliases of the platform's
 * AllIcons, so they follow the IDE's built-in look.
 */
package icons;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Provides access to the known icons or loading them from resources.
 * <p>
 * Sources: AllIcons
 */
public class MelnevoIcons {
    //@formatter:off
    /** Tool window icons. */
    public static final Icon FINDINGS_TOOL_WINDOW = IconLoader.getIcon("/icons/window/findings.png");
    /**
     * Paths are absolute within the plugin's resources, so moving the image files requires
     * updating these strings.
     */
    public static final Icon PRE_COMMIT_RESULTS_TOOL_WINDOW = IconLoader.getIcon("/icons/window/pre-commit-results.png");
    /** General Melnevo icons. */
    public static final Icon MELNEVO = IconLoader.getIcon("/icons/actions/melnevo.png");
    public static final Icon REFRESH = AllIcons.Actions.Refresh;
    public static final Icon REACHABLE = AllIcons.RunConfigurations.TestPassed;
    public static final Icon DISABLE = AllIcons.RunConfigurations.TestFailed;
    public static final Icon NOT_CONFIGURED = AllIcons.RunConfigurations.ConfigurationWarning;
    /**
     * UNREACHABLE and RED_FINDING both point to the same platform error icon, so they cannot be
     * told apart visually.
     */
    public static final Icon UNREACHABLE = AllIcons.General.Error;
    public static final Icon PRE_COMMIT_BRANCH_ICON = AllIcons.Toolwindows.ToolWindowChanges;
    public static final Icon YELLOW_FINDING = AllIcons.General.Warning;
    public static final Icon RED_FINDING = AllIcons.General.Error;
    /**
     * This icon is loaded from the resource root instead of the window or actions folders used
     * above.
     */
    public static final Icon PENDING = IconLoader.getIcon("/icons/status_pending.png");
}
