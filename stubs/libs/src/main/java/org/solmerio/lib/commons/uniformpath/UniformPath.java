// Stand-in for the maker's library class org.solmerio.lib.commons.uniformpath.UniformPath (not served by any
// registry): only the members this project calls.
package org.solmerio.lib.commons.uniformpath;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.Objects;

/**
 * A path of a file or folder inside a server project, made of non-empty segments separated by '/'. Leading,
 * trailing and repeated slashes are ignored, so "/src//Main.java" equals "src/Main.java".
 */
public final class UniformPath {

	/** The segments, without "." and "..". */
	private final ImmutableList<String> segments;

	private UniformPath(ImmutableList<String> segments) {
		this.segments = segments;
	}

	/**
	 * Parses the given path.
	 *
	 * @throws IllegalArgumentException if a segment is "." or ".."
	 */
	public static UniformPath of(String path) {
		Objects.requireNonNull(path, "path");
		ImmutableList<String> segments = ImmutableList
				.copyOf(Splitter.on('/').omitEmptyStrings().split(path.replace('\\', '/')));
		for (String segment : segments) {
			if (segment.equals(".") || segment.equals("..")) {
				throw new IllegalArgumentException("Not a uniform path (contains " + segment + "): " + path);
			}
		}
		return new UniformPath(segments);
	}

	/** Returns the segments. */
	public ImmutableList<String> getSegments() {
		return segments;
	}

	/** Returns the path joined with '/', without leading or trailing slash. */
	@Override
	public String toString() {
		return String.join("/", segments);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UniformPath that && segments.equals(that.segments);
	}

	@Override
	public int hashCode() {
		return segments.hashCode();
	}
}
