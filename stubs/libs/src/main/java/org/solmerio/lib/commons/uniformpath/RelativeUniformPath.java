// Stand-in for the maker's library class org.solmerio.lib.commons.uniformpath.RelativeUniformPath (not served by any
// registry): only the members this project calls.
package org.solmerio.lib.commons.uniformpath;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A path relative to some folder, made of segments separated by '/'. "." segments are dropped and ".." cancels the
 * segment before it; leading ".." segments are kept.
 */
public final class RelativeUniformPath {

	/** The normalized segments. */
	private final ImmutableList<String> segments;

	private RelativeUniformPath(ImmutableList<String> segments) {
		this.segments = segments;
	}

	/** Parses and normalizes the given relative path. */
	public static RelativeUniformPath of(String path) {
		Objects.requireNonNull(path, "path");
		List<String> segments = new ArrayList<>();
		for (String segment : Splitter.on('/').omitEmptyStrings().split(path.replace('\\', '/'))) {
			if (segment.equals(".")) {
				continue;
			}
			if (segment.equals("..") && !segments.isEmpty() && !segments.get(segments.size() - 1).equals("..")) {
				segments.remove(segments.size() - 1);
			} else {
				segments.add(segment);
			}
		}
		return new RelativeUniformPath(ImmutableList.copyOf(segments));
	}

	/** Returns the path joined with '/', without leading or trailing slash. */
	@Override
	public String toString() {
		return String.join("/", segments);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RelativeUniformPath that && segments.equals(that.segments);
	}

	@Override
	public int hashCode() {
		return segments.hashCode();
	}
}
