package com.melnevo.ide.commons.ti;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;

/** The result of fetching the tests impacted by a change. */
public sealed interface IImpactedTestsFetchResult {

	/** Returns the impacted tests; empty for a {@link Failure}. */
	ImmutableList<IdeImpactedTestCase> impactedTests();

	/**
	 * The tests were selected by test-wise coverage.
	 *
	 * @param impactedTests     the impacted tests
	 * @param serverPartitions  the coverage partitions present on the server
	 * @param queriedPartitions the partitions the tests were selected from
	 * @param unknownPartitions the requested partitions the server does not have
	 */
	record CoverageBasedSuccess(ImmutableList<IdeImpactedTestCase> impactedTests,
								ImmutableSet<String> serverPartitions, ImmutableSet<String> queriedPartitions,
								ImmutableSet<String> unknownPartitions) implements IImpactedTestsFetchResult {

		/** Creates the result. */
		public CoverageBasedSuccess {
			Objects.requireNonNull(impactedTests);
			Objects.requireNonNull(serverPartitions);
			Objects.requireNonNull(queriedPartitions);
			Objects.requireNonNull(unknownPartitions);
		}

		/** Returns the number of impacted tests. */
		public int impactedTestsCount() {
			return impactedTests.size();
		}
	}

	/**
	 * The tests were selected by source-code similarity.
	 *
	 * @param impactedTests the impacted tests
	 * @param isFallback    whether similarity was used because the server has no test-wise coverage
	 */
	record SimilarityBasedSuccess(ImmutableList<IdeImpactedTestCase> impactedTests, boolean isFallback)
			implements IImpactedTestsFetchResult {

		/** Creates the result. */
		public SimilarityBasedSuccess {
			Objects.requireNonNull(impactedTests);
		}

		/** Returns the number of impacted tests. */
		public int impactedTestsCount() {
			return impactedTests.size();
		}
	}

	/** The tests could not be fetched; the problem has been reported through the notification service. */
	record Failure() implements IImpactedTestsFetchResult {

		@Override
		public ImmutableList<IdeImpactedTestCase> impactedTests() {
			return ImmutableList.of();
		}
	}
}
