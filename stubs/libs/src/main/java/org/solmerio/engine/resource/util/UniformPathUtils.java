// Stand-in for the maker's library class org.solmerio.engine.resource.util.UniformPathUtils (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.resource.util;

/** Helpers for uniform path strings (segments separated by '/'). */
public class UniformPathUtils {

	/**
	 * Removes the given number of trailing segments, e.g. ("a/b/C.java", 1) gives "a/b" and ("a", 1) gives "".
	 * Trailing slashes are ignored; removing more segments than present gives "".
	 */
	public static String removeLastSegments(String path, int count) {
		String result = path;
		for (int i = 0; i < count; i++) {
			while (result.endsWith("/")) {
				result = result.substring(0, result.length() - 1);
			}
			int lastSlash = result.lastIndexOf('/');
			if (lastSlash < 0) {
				return "";
			}
			result = result.substring(0, lastSlash);
		}
		return result;
	}
}
