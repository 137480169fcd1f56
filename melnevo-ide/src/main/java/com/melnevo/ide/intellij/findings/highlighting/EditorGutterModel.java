/*
 * Indexes findings by every line they highlight, with lines kept in ascending order, so gutter
 * code can ask which lines have findings and which findings sit on a given line. The map is built
 * once and never changes. The filter is the only mutable state: setShowOnlyPreCommitFindings swaps
 * it, and getFindings and linesWithFindings apply it on each call, so a change takes effect
 * without rebuilding the index.
 */
package com.melnevo.ide.intellij.findings.highlighting;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeLineRange;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.IntStream;

/**
 * Stores the {@link IdeFinding}s by the lines they highlight to quickly return the matching ones for every line that
 * has a gutter icon.
 */
class EditorGutterModel {
  /**
   * A finding spanning several lines is stored under each of them, and one finding can appear
   * twice under a line if its ranges overlap.
   */
  private final ImmutableMultimap<Integer, IdeFinding> findingsByLine;
  /**
   * Starts as accept-all and is read on every query.
   */
  private Predicate<IdeFinding> filter;

  private EditorGutterModel(ImmutableMultimap<Integer, IdeFinding> findingsByLine) {
    this.findingsByLine = Objects.requireNonNull(findingsByLine);
    filter = Predicates.alwaysTrue();
  }

  public static EditorGutterModel empty() {
    return new EditorGutterModel(ImmutableMultimap.of());
  }

  public static EditorGutterModel create(Collection<IdeFinding> findings) {
    ImmutableMultimap.Builder<Integer, IdeFinding> findingsByLine =
        ImmutableMultimap.<Integer, IdeFinding>builder().orderKeysBy(Comparator.naturalOrder());
    for (IdeFinding finding : findings) {
      for (IdeLineRange lineRange : finding.getHighlightedLineRanges()) {
        addFindingByLine(finding, lineRange, findingsByLine);
      }
    }

    return new EditorGutterModel(findingsByLine.build());
  }

  private static void addFindingByLine(
      IdeFinding finding, IdeLineRange lineRange, ImmutableMultimap.Builder<Integer, IdeFinding> findingsByLine) {
    if (lineRange.isUnspecified()) {
      // We assume the first line as default when the finding contained no line information.
      findingsByLine.put(1, finding);
      return;
    }

    for (int line = lineRange.getFirstLine(); line <= lineRange.getLastLine(); line++) {
      findingsByLine.put(line, finding);
    }
  }

  public EditorGutterModel setShowOnlyPreCommitFindings(boolean showOnlyPreCommitFindings) {
    if (showOnlyPreCommitFindings) {
      filter = IdeFinding::isPreCommitOnly;
    } else {
      filter = Predicates.alwaysTrue();
    }
    // Returns this so the call can be chained after create.
    return this;
  }

  public IntStream linesWithFindings() {
    return findingsByLine.keySet()
        .stream()
        .filter(line -> !getFindings(line).asList().isEmpty())
        .mapToInt(Integer::intValue);
  }

  public ImmutableSet<IdeFinding> getFindings(int line) {
    // A line with no entry yields an empty set, and collecting to a set collapses duplicates from
    // overlapping ranges.
    return findingsByLine.get(line)
        .stream()
        .filter(finding -> filter.test(finding))
        .collect(ImmutableSet.toImmutableSet());
  }
}
