package com.melnevo.ide.intellij.findings.window;

import com.intellij.openapi.util.io.FileUtil;
import com.melnevo.ide.commons.model.ResourceReference;

/**
 * Shared presentation helpers for the custom Melnevo tree nodes.
 */
final class FindingsTreeLabels {

	private FindingsTreeLabels() {
		// Utility class.
	}

	public static String resourceName(String path) {
		// A path without '/' is returned whole, since lastIndexOf gives -1. "a/b/c.txt" gives
		// "c.txt", and a trailing slash gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String directory(String path) {
		int lastSlash = path.lastIndexOf('/');
		// A slash at index 0 also yields "". For example, "/x" gives "" rather than "/", and
		// "a/b/c" gives "a/b".
		if (lastSlash > 0) {
			return path.substring(0, lastSlash);
		}
		return "";
	}

	/**
	 * Renders resources relative to the user home and always with forward slashes so labels and sorting are OS
	 * independent.
	 */
	public static String displayPath(ResourceReference resource) {
		return FileUtil.getLocationRelativeToUserHome(resource.toDisplayString()).replace('\\', '/');
	}
}
