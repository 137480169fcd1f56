package com.melnevo.ide.commons.util;

import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utils class to compare Melnevo versions and plugin versions. */
public class VersionUtils {

	private static final Pattern VERSION_PATTERN = Pattern
			.compile("(?<major>\\d+)\\.(?<minor>\\d+)(\\.(?<patch>\\d+))?");

	/**
	 * Returns a human-readable version String of the given version String. That means that patch versions of zero are
	 * not printed.
	 */
	public static String getHumanReadableVersion(String version) {
		int major = getMajorVersion(version);
		int minor = getMinorVersion(version);
		int patch = getPatchVersion(version);

		String humanReadableVersion = major + "." + minor;
		// "7.3.0" becomes "7.3", while "7.3.2" stays whole.
		if (patch > 0) {
			humanReadableVersion += "." + patch;
		}
		return humanReadableVersion;
	}

	/**
	 * Returns whether the server's major/minor version is newer than the plugin's. A plugin version of 0.0 never
	 * leads to a recommendation.
	 */
	public static boolean shouldRecommendPluginUpdate(String serverVersion, String pluginVersion) {
		int pluginMajor = getMajorVersion(pluginVersion);
		int pluginMinor = getMinorVersion(pluginVersion);

		// Checked before the server string is parsed, so an invalid server version does not throw
		// here.
		if (pluginMajor == 0 && pluginMinor == 0) {
			return false;
		}

		int serverMajor = getMajorVersion(serverVersion);
		int serverMinor = getMinorVersion(serverVersion);

		// Patch is ignored: server 7.3.5 against plugin 7.3.0 gives false.
		if (serverMajor > pluginMajor || (serverMajor == pluginMajor && serverMinor > pluginMinor)) {
			return true;
		}

		return false;
	}

	public static int getMajorVersion(String version) {
		return getVersion(version, "major");
	}

	public static int getMinorVersion(String version) {
		return getVersion(version, "minor");
	}

	public static int getPatchVersion(String version) {
		return getVersion(version, "patch");
	}

	private static int getVersion(String version, String matchGroupName) {
		Matcher versionMatcher = VERSION_PATTERN.matcher(version);
		// find() rather than matches() takes the first version-like part, so "v7.3.0-SNAPSHOT"
		// yields 7, 3 and 0.
		if (!versionMatcher.find()) {
			throw new IllegalArgumentException(String.format("Not a valid version string: <%s>", version));
		}
		String group = versionMatcher.group(matchGroupName);
		// An absent patch group is null, so "7.3" counts as patch 0.
		if (Strings.isNullOrEmpty(group)) {
			return 0;
		}
		// Digit runs beyond int range make parseInt throw NumberFormatException.
		return Integer.parseInt(group);
	}

}
