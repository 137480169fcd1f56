// Stand-in for the maker's library class org.solmerio.lib.commons.string.StringUtils (not served by any registry):
// only the members this project calls.
package org.solmerio.lib.commons.string;

/** String helpers. */
public class StringUtils {

	/** Returns whether the string is null or empty. */
	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/** Returns whether the string contains at least one of the given parts. */
	public static boolean containsOneOf(String string, String... parts) {
		for (String part : parts) {
			if (string.contains(part)) {
				return true;
			}
		}
		return false;
	}
}
