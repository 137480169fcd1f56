// Stand-in for the maker's library class org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil (not
// served by any registry): only the members this project calls.
package org.solmerio.lib.commons.uniformpath;

/** Converts path strings into the typed uniform paths. */
public class UniformPathCompatibilityUtil {

	/**
	 * Converts a path string into a {@link UniformPath}.
	 *
	 * @throws IllegalArgumentException if the string is no valid uniform path
	 */
	public static UniformPath convert(String path) {
		return UniformPath.of(path);
	}

	/** Converts a path string into a {@link RelativeUniformPath}. */
	public static RelativeUniformPath convertRelative(String path) {
		return RelativeUniformPath.of(path);
	}
}
