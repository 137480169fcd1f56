package com.melnevo.ide.commons.util;

import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helper methods when working with Melnevo versions. */
public class VersionUtils {

    /**
     * Patch is optional. Because matching uses find(), the first match may sit inside a longer
     * string, e.g. "v8.4.2-rc" gives 8, 4, 2.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(?<major>\\d+)\\.(?<minor>\\d+)(\\.(?<patch>\\d+))?");

    /** Parses a Melnevo version string to a human readable version string. */
    public static String getHumanReadableVersion(String version) {
        int major = getMajorVersion(version);
        int minor = getMinorVersion(version);
        int patch = getPatchVersion(version);
        String humanReadableVersion = major + "." + minor;
        // A zero or missing patch is dropped: "8.4.0" and "8.4" both give "8.4".
        if (patch > 0) {
            humanReadableVersion += "." + patch;
        }
        return humanReadableVersion;
    }

    /**
     * Checks whether a plugin update should be recommended based on the Melnevo server version and the plugin version
     */
    public static boolean shouldRecommendPluginUpdate(String serverVersion, String pluginVersion) {
        int pluginMajor = getMajorVersion(pluginVersion);
        int pluginMinor = getMinorVersion(pluginVersion);
        // accept 0.0.x versions
        if (pluginMajor == 0 && pluginMinor == 0) {
            return false;
        }
        int serverMajor = getMajorVersion(serverVersion);
        int serverMinor = getMinorVersion(serverVersion);
        // Patch is ignored. Server 9.1.5 with plugin 9.0.9 gives true; server 9.1.0 with plugin
        // 9.1.3 gives false; server 8.9 with plugin 9.0 gives false.
        return serverMajor > pluginMajor || (serverMajor == pluginMajor && serverMinor > pluginMinor);
    }

    /**
     * Parses only the major Melnevo version number from the given version string with the pattern
     * (major).(minor).(patch).
     */
    public static int getMajorVersion(String version) {
        return getVersion(version, "major");
    }

    /**
     * Parses only the minor Melnevo version number from the given version string with the pattern
     * (major).(minor).(patch).
     */
    public static int getMinorVersion(String version) {
        return getVersion(version, "minor");
    }

    /**
     * Parses only the patch Melnevo version number from the given version string with the pattern
     * (major).(minor).(patch).
     */
    public static int getPatchVersion(String version) {
        return getVersion(version, "patch");
    }

    private static int getVersion(String version, String matchGroupName) {
        Matcher versionMatcher = VERSION_PATTERN.matcher(version);
        // Each getter re-parses the whole string. Input with no "digits.digits" part throws
        // IllegalArgumentException.
        if (!versionMatcher.find()) {
            throw new IllegalArgumentException(String.format("Not a valid version string: <%s>", version));
        }
        String group = versionMatcher.group(matchGroupName);
        // The optional patch group is null when absent, which maps to 0.
        if (Strings.isNullOrEmpty(group)) {
            return 0;
        }
        // A digit run beyond the int range throws NumberFormatException.
        return Integer.parseInt(group);
    }
}
