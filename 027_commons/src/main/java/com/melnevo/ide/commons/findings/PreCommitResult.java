package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * The intermediary results of a pre-commit analysis.
 * <p>
 * Pre-commit results come in two flavors: pending and finished.
 * <p>
 * Pending results carry a token. Therefore, a follow-up request with the token is made until the analysis is
 * completed.
 * <p>
 * Finished results are results without a token.
 */
public class PreCommitResult {

	/**
	 * See {@linkplain #pending(String)} and {@linkplain #finished()} to understand the two flavors of results.
	 */
	private final @Nullable String token;

	private final ImmutableSet<PreCommitErrorDetail> globalErrors;

	/**
	 * The union of general paths, error paths and finding paths, each listed once.
	 */
	private final ImmutableSet<String> allPaths;

	/**
	 * Only paths with an error whose invalidatesResults is true. Paths with non-invalidating local
	 * errors are absent here but still reachable through getErrors.
	 */
	private final ImmutableSet<String> errorPaths;
	/**
	 * Holds paths with at least one finding, plus general paths not in errorPaths. A path can
	 * appear here without findings, or here and in errorPaths at the same time.
	 */
	private final ImmutableSet<String> findingPaths;
	private final ImmutableMultimap<String, PreCommitErrorDetail> pathToErrors;
	private final ImmutableMultimap<String, TrackedFinding> pathToFindings;

	private PreCommitResult(@Nullable String token, ImmutableSet<PreCommitErrorDetail> globalErrors,
			ImmutableSet<String> allPaths, ImmutableSet<String> errorPaths, ImmutableSet<String> findingPaths,
			ImmutableMultimap<String, PreCommitErrorDetail> pathToErrors,
			ImmutableMultimap<String, TrackedFinding> pathToFindings) {
		this.token = token;
		this.globalErrors = globalErrors;
		this.allPaths = allPaths;

		this.errorPaths = errorPaths;
		this.findingPaths = findingPaths;
		this.pathToErrors = pathToErrors;
		this.pathToFindings = pathToFindings;
	}

	/**
	 * The token returned, if the last analysis was partial. If this returns a token, this result should be considered
	 * incomplete and an analysis item should be scheduled, to check back for it later.
	 * <p>
	 * <b>NOTE: Only available on incomplete results. See {@linkplain #isPending()}.</b>
	 */
	public String getToken() {
		// Throws IllegalStateException on finished results instead of returning null.
		Preconditions.checkState(!isFinished(), "A finished result can not have a token.");
		return token;
	}

	/**
	 * Returns whether the pre-commit result is final.
	 * <p>
	 * This method is the opposite of {@linkplain #isPending()}, see {@linkplain PreCommitResult} for an explanation
	 * of the difference between pending and finished results.
	 */
	public boolean isFinished() {
		return token == null;
	}

	/**
	 * Returns whether the pre-commit result is pending/incomplete.
	 * <p>
	 * This method is the opposite of {@linkplain #isFinished()}, see {@linkplain PreCommitResult} for an
	 * explanation of the difference between pending and finished results.
	 */
	public boolean isPending() {
		return token != null;
	}

	/**
	 * Whether the pre-commit analysis is finished, has no global errors and has at least one path with findings.
	 * <p>
	 * Can not be {@code true} for pending results.
	 */
	public boolean isSuccessful() {
		// Because findingPaths also contains error-free general paths, a run without a single
		// finding can still count as successful.
		return !hasGlobalErrors() && token == null && !findingPaths.isEmpty();
	}

	/**
	 * A list of all analyzed paths.
	 */
	public ImmutableCollection<String> getAllAnalyzedPaths() {
		return allPaths;
	}

	/**
	 * Whether there are global errors.
	 *
	 * @see #getGlobalErrors()
	 */
	public boolean hasGlobalErrors() {
		return !globalErrors.isEmpty();
	}

	/**
	 * A collection of global errors. If this collection is empty, there are no global errors.
	 * <p>
	 * <b>NOTE: Global errors are not related to local errors, instead they apply to the analysis as a whole.</b>
	 *
	 * @see #getAnalyzedPathsWithErrors()
	 */
	public ImmutableCollection<PreCommitErrorDetail> getGlobalErrors() {
		return globalErrors;
	}

	/** A collection of paths with errors. */
	public ImmutableCollection<String> getAnalyzedPathsWithErrors() {
		return errorPaths;
	}

	/**
	 * Returns an empty collection, never null, for a path without local errors.
	 */
	public ImmutableCollection<PreCommitErrorDetail> getErrors(String analyzedPath) {
		return pathToErrors.get(analyzedPath);
	}

	/** A collection of paths with findings. */
	public ImmutableCollection<String> getAnalyzedPathsWithFindings() {
		return findingPaths;
	}

	/**
	 * Returns an empty collection for a path without findings.
	 */
	public ImmutableCollection<TrackedFinding> getFindings(String analyzedPath) {
		return pathToFindings.get(analyzedPath);
	}

	/** All findings of the pre-commit run. */
	public ImmutableCollection<TrackedFinding> getAllFindings() {
		return pathToFindings.values();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/** Generates a squashed message of the current global error details. */
	public String getSquashedGlobalErrors() {
		// Messages are joined with newlines. The result is an empty string when there are no
		// global errors.
		return globalErrors.stream()
				.map(errorDetail -> errorDetail.message)
				.collect(Collectors.joining("\n"));
	}

	/** Generates a squashed message of the current analyzed path with error details. */
	public String getSquashedErrors(String analyzedPath) {
		ImmutableCollection<PreCommitErrorDetail> errors = getErrors(analyzedPath);
		return errors.stream()
				.map(errorDetail -> errorDetail.message)
				.collect(Collectors.joining("\n"));
	}

	/**
	 * A single error detail of a pre-commit analysis.
	 */
	public static class PreCommitErrorDetail {

		/** The type to use, if you are dealing with legacy errors. */
		public static final String LEGACY_ERROR_TYPE = "LEGACY_PRE_COMMIT_ERRORS";

		/** The type to use, if the server is not reachable. */
		public static final String SERVER_NOT_REACHABLE = "SERVER_NOT_REACHABLE";

		/**
		 * The type to use, if the server does not support the pre-commit API and can therefore not be used.
		 */
		public static final String PRE_COMMIT_API_NOT_SUPPORTED = "PRE_COMMIT_NOT_SUPPORTED";

		/**
		 * A type identifier to associate errors with an explanatory class.
		 */
		private final String type;

		/**
		 * A human-readable message to display to the user describing in more detail why the file could not be
		 * analyzed.
		 */
		private final String message;

		/** An affected analyzed path. This field is only present for local errors. */
		private final @Nullable String affectedUniformPath;

		/** Whether the results are invalid for this error. */
		private final boolean resultsInvalid;

		/**
		 * A null affectedUniformPath makes this a global error; a non-null one makes it local to
		 * that path.
		 */
		public PreCommitErrorDetail(String type, String message, @Nullable String affectedUniformPath,
				boolean resultsInvalid) {
			this.type = type;
			this.message = message;
			this.affectedUniformPath = affectedUniformPath;
			this.resultsInvalid = resultsInvalid;
		}

		public String getType() {
			return type;
		}

		public String getMessage() {
			return message;
		}

		public @Nullable String getAffectedUniformPath() {
			return affectedUniformPath;
		}

		/**
		 * Decides whether the affected path is listed among the error paths or can count as a
		 * finding path.
		 */
		public boolean invalidatesResults() {
			return resultsInvalid;
		}
	}

	/** Instantiates a new builder for a pending result. */
	public static PreCommitResultBuilder pending(@Nullable String token) {
		// A null token yields a builder whose result is finished, not pending.
		return new PreCommitResultBuilder(token);
	}

	/** Instantiates a new builder for a finished result. */
	public static PreCommitResultBuilder finished() {
		return new PreCommitResultBuilder(null);
	}

	public static class PreCommitResultBuilder {
		private final @Nullable String token;

		private final ImmutableSet.Builder<String> allPaths;
		private final ImmutableSet.Builder<PreCommitErrorDetail> globalErrors;

		private final ImmutableMultimap.Builder<String, TrackedFinding> pathToFindings;
		private final ImmutableMultimap.Builder<String, PreCommitErrorDetail> pathToErrors;

		private PreCommitResultBuilder(@Nullable String token) {
			this.token = token;

			this.allPaths = new ImmutableSet.Builder<>();
			this.globalErrors = new ImmutableSet.Builder<>();

			this.pathToFindings = new ImmutableMultimap.Builder<>();
			this.pathToErrors = new ImmutableMultimap.Builder<>();
		}

		/**
		 * Adds multiple errors to the result.
		 *
		 * @see #addGlobalError(String, String, boolean)
		 * @see #addLocalError(String, String, String, boolean)
		 */
		public PreCommitResultBuilder addErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			// Errors are routed by their affected path: null goes to the global errors, anything
			// else to the local errors.
			if (errors == null) {
				return this;
			}

			for (PreCommitErrorDetail error : errors) {
				if (error.getAffectedUniformPath() == null) {
					addGlobalError(error);
				} else {
					addLocalError(error);
				}
			}
			return this;
		}

		/**
		 * Adds a global error to the result.
		 * <p>
		 * <b>NOTE: Global errors are not related to local errors, instead they apply to the analysis as a whole.</b>
		 *
		 * @see #addLocalError(String, String, String, boolean)
		 */
		public PreCommitResultBuilder addGlobalError(String type, String message, boolean resultsInvalid) {
			return addGlobalError(new PreCommitErrorDetail(type, message, null, resultsInvalid));
		}

		/**
		 * Adds a global error to the result.
		 * <p>
		 * <b>NOTE: Global errors are not related to local errors, instead they apply to the analysis as a whole.</b>
		 *
		 * @see #addLocalError(PreCommitErrorDetail)
		 */
		public PreCommitResultBuilder addGlobalError(PreCommitErrorDetail errorDetail) {
			return addGlobalErrors(Collections.singleton(errorDetail));
		}

		/**
		 * Adds multiple global errors to the result.
		 * <p>
		 * <b>NOTE: Global errors are not related to local errors, instead they apply to the analysis as a whole.</b>
		 *
		 * @see #addLocalErrors(Collection)
		 */
		public PreCommitResultBuilder addGlobalErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			if (errors == null) {
				return this;
			}

			// All errors are checked before any is stored, so a rejected batch adds nothing.
			Preconditions.checkArgument(
					errors.stream().allMatch(error -> error.getAffectedUniformPath() == null),
					"Global errors can not have a affected uniform path.");

			globalErrors.addAll(errors);
			return this;
		}

		/** Adds a local error to the result. */
		public PreCommitResultBuilder addLocalError(String type, String message, String affectedUniformPath,
				boolean resultsInvalid) {
			return addLocalError(new PreCommitErrorDetail(type, message, affectedUniformPath, resultsInvalid));
		}

		/** Adds a local error to the result. */
		public PreCommitResultBuilder addLocalError(PreCommitErrorDetail errorDetail) {
			return addLocalErrors(Collections.singleton(errorDetail));
		}

		/** Adds multiple local errors to the result. */
		public PreCommitResultBuilder addLocalErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			if (errors == null) {
				return this;
			}

			// Each error is checked just before it is stored. If a later error lacks a path, the
			// earlier ones of the same call stay added.
			for (PreCommitErrorDetail error : errors) {
				Preconditions.checkNotNull(error.getAffectedUniformPath(),
						"Local errors need to have a affected uniform path.");

				pathToErrors.put(error.getAffectedUniformPath(), error);
			}
			return this;
		}

		/** Adds a finding to the result. */
		public PreCommitResultBuilder addFinding(TrackedFinding finding) {
			return addFindings(Collections.singleton(finding));
		}

		/** Adds multiple findings to the result. */
		public PreCommitResultBuilder addFindings(@Nullable Collection<TrackedFinding> findings) {
			if (findings == null) {
				return this;
			}

			for (TrackedFinding finding : findings) {
				// Findings are keyed by the uniform path string of their location, the same key
				// that getFindings expects.
				pathToFindings.put(finding.getLocation().getUniformPath(), finding);
			}

			return this;
		}

		/**
		 * Adds multiple paths to the result.
		 */
		public PreCommitResultBuilder addGeneralPaths(@Nullable Collection<String> paths) {
			if (paths == null) {
				return this;
			}

			allPaths.addAll(paths);
			return this;
		}

		/**
		 * Worked example: general paths {a, b, c}, an invalidating error on b, a non-invalidating
		 * error on c, and a finding on d. This gives errorPaths {b}, findingPaths {d, a, c} and
		 * allPaths {a, b, c, d}.
		 */
		public PreCommitResult build() {
			ImmutableMultimap<String, TrackedFinding> pathToFindings = this.pathToFindings.build();
			ImmutableMultimap<String, PreCommitErrorDetail> pathToErrors = this.pathToErrors.build();

			ImmutableSet<String> errorPaths = pathToErrors.entries().stream()
					.filter(entry -> entry.getValue().invalidatesResults())
					.map(Map.Entry::getKey)
					.collect(ImmutableSet.toImmutableSet());
			ImmutableSet<String> findingsPaths = new ImmutableSet.Builder<String>()
					.addAll(pathToFindings.keySet())
					.addAll(Sets.filter(allPaths.build(), path -> !errorPaths.contains(path)))
					.build();

			// Paths with errors and paths with findings are added to the overall paths list.
			allPaths.addAll(errorPaths).addAll(findingsPaths);

			return new PreCommitResult(
					token,
					globalErrors.build(),
					allPaths.build(),
					errorPaths,
					findingsPaths,
					pathToErrors,
					pathToFindings
			);
		}
	}
}
