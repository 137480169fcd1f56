package com.melnevo.ide.config.path;

import static java.lang.Math.min;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A code location is a unambiguous and unique reference to a single source code element in a
 * project.
 */
public final class CodePath {

  private final String[] unescapedSegments;

  /**
   * Stores the array without copying, so callers in this package must not modify it afterwards.
   */
  CodePath(String[] unescapedSegments) {
    this.unescapedSegments = unescapedSegments;
  }

  /**
   * Creates a new {@link CodePath} from the given unescaped segments. The uniform path at the root
   * of the analysis is constructed by using an empty string as first segment, i.e. using
   * {@code of("")} will yield a path that represents the root of the analysis
   */
  public static CodePath of(String... unescapedSegments) {
    CodePathSegments.check(unescapedSegments);
    // The check runs on the caller's array; the copy keeps later changes to that varargs array
    // from altering this path.
    return new CodePath(Arrays.copyOf(unescapedSegments, unescapedSegments.length));
  }

  /**
   * Parses a {@link CodePath} from the given string.
   *
   * @throws ParseException if the segments of the path could not be parsed (e.p. one of the
   *     segments has an invalid escape sequence {@code ~?})
   */
  @JsonCreator
  public static CodePath parse(String codePath) throws ParseException {
    // The leading slash is optional: "/a/b" and "a/b" yield the same segments.
    int startOffset = codePath.startsWith("/") ? 1 : 0;
    return new CodePath(CodePathSegments.parseSegments(codePath, startOffset));
  }

  /** Returns a stream of the unescaped segments of this path. */
  public Stream<String> segments() {
    return Arrays.stream(unescapedSegments);
  }

  /**
   * Returns whether this path is the {@code potentialPrefix} or has it as prefix. For example,
   * {@code /a/b/c/d/e} has the prefixes {@code /a/b} and {@code /a/b/c/d} (among others), but not
   * {@code /a/b/d}.
   */
  public boolean hasPrefix(CodePath potentialPrefix) {
    // A longer candidate can never be a prefix; this also keeps the loop below within bounds.
    if (potentialPrefix.unescapedSegments.length > unescapedSegments.length) {
      return false;
    }

    // Segments are compared whole, so /a/b is not a prefix of /a/bc even though the string is.
    for (int i = 0; i < potentialPrefix.unescapedSegments.length; i++) {
      if (!potentialPrefix.unescapedSegments[i].equals(unescapedSegments[i])) {
        return false;
      }
    }

    return true;
  }

  /**
   * Creates the path fragment that is the rest of this path without the given {@code prefix}. For
   * example, if this path is {@code /a/b/c/d/e} and {@code prefix} is {@code /a/b} this will create
   * the fragment {@code c/d/e}, i.e. a path <em>without</em> a leading slash!
   *
   * @throws IllegalArgumentException if {@code prefix} is not a prefix of this path
   * @see #hasPrefix(CodePath)
   */
  public CodePathFragment removePrefix(CodePath prefix) {
    Preconditions.checkArgument(hasPrefix(prefix), "Not a prefix of '%s': %s", this, prefix);
    return new CodePathFragment(
        Arrays.copyOfRange(unescapedSegments, prefix.unescapedSegments.length, unescapedSegments.length));
  }

  /** Creates a new code path by adding the {@code suffix} to this code path. */
  public CodePath addSuffix(CodePathFragment suffix) {
    return new CodePath(Stream.concat(segments(), suffix.segments()).toArray(String[]::new));
  }

  /** Returns the longest common prefix shared between this and the other path. */
  public CodePath getCommonPrefix(CodePath other) {
    int maxSameSegments = min(unescapedSegments.length, other.unescapedSegments.length);
    // Index of the first differing segment, or the shorter length if none differ: [a,b,c] and
    // [a,x] give 1, so the result is [a].
    int common =
        IntStream.range(0, maxSameSegments)
            .filter(i -> !unescapedSegments[i].equals(other.unescapedSegments[i]))
            .findFirst()
            .orElse(maxSameSegments);
    return new CodePath(Arrays.copyOf(unescapedSegments, common));
  }

  /** Creates a new fragment by removing the common prefix from this path and the other. */
  public CodePathFragment removeCommonPrefix(CodePath other) {
    // Cannot throw, since the common prefix is always a prefix of this path.
    return removePrefix(getCommonPrefix(other));
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (getClass() != other.getClass()) return false;
    CodePath that = (CodePath) other;
    // Arrays.equals compares segment contents; plain array equals would compare identity.
    return Arrays.equals(unescapedSegments, that.unescapedSegments);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(unescapedSegments);
  }

  @JsonValue
  @Override
  public String toString() {
    // The leading "/" is always added, so a path with no segments and of("") both print as "/".
    return segments().map(CodePathSegments::escape).collect(Collectors.joining("/", "/", ""));
  }

  /**
   * Returns a string representation of this path without the leading slash, i.e. "".toString() ==
   * "/" while "".toRootlessString() == "".
   */
  public String toRootlessString() {
    // Segments [a,b] give "a/b"; no segments give "".
    return segments().map(CodePathSegments::escape).collect(Collectors.joining("/"));
  }
}
