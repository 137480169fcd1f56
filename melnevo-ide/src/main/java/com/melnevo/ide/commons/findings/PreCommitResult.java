package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * The result of a pre-commit check on the server. This result can either be finished ({@link #isFinished()}) or
 * pending ({@link #isPending()}).
 */
public class PreCommitResult {

	/**
	 * A null token means finished and a non-null token means pending, so isFinished and isPending
	 * are always opposite.
	 */
	private final @Nullable String token;
	private final ImmutableSet<PreCommitErrorDetail> globalErrors;
	private final ImmutableSet<String> allPaths;
	private final ImmutableSet<String> errorPaths;
	private final ImmutableSet<String> findingPaths;
	private final ImmutableMultimap<String, PreCommitErrorDetail> pathToErrors;
	private final ImmutableMultimap<String, TrackedFinding> pathToFindings;

	private PreCommitResult(@Nullable String token, ImmutableSet<PreCommitErrorDetail> globalErrors,
							ImmutableSet<String> allPaths, ImmutableSet<String> errorPaths,
							ImmutableSet<String> findingPaths,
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
	 * Returns the pre-commit token. This is only valid if this result has not yet been finished ({@link #isFinished()}.
	 *
	 * @throws IllegalStateException If the result is finished
	 */
	public String getToken() {
		// Because of this check the method never returns null.
		Preconditions.checkState(!isFinished(), "A finished result can not have a token.");
		return token;
	}

	/** Returns true if the pre-commit is finished. */
	public boolean isFinished() {
		return token == null;
	}

	/** Returns true if there is a token that can be used to query for finishing pre-commits. */
	public boolean isPending() {
		return token != null;
	}

	/**
	 * Returns whether the result is finished, has no global errors that invalidate it and has analyzed paths without
	 * invalidating errors.
	 */
	public boolean isSuccessful() {
		// A finished result with no invalidating global error still fails when no path ended up in
		// findingPaths. Global errors that do not invalidate results do not block success.
		return !hasGlobalErrors() && token == null && !findingPaths.isEmpty();
	}

	/** Returns all analyzed paths that were received from the server. */
	public ImmutableCollection<String> getAllAnalyzedPaths() {
		return allPaths;
	}

	/** Returns whether there are global errors that invalidate the results */
	public boolean hasGlobalErrors() {
		return globalErrors.stream().anyMatch(detail -> detail.resultsInvalid);
	}

	/** Returns whether there are any errors */
	public boolean hasErrors() {
		// Any global error counts here, invalidating or not. Local errors count only if they
		// invalidate results, because errorPaths holds only those paths.
		return !(globalErrors.isEmpty() && errorPaths.isEmpty());
	}

	/** Returns global errors. */
	public ImmutableCollection<PreCommitErrorDetail> getGlobalErrorDetails() {
		return globalErrors;
	}

	/** Returns all paths that were analyzed and had an error. */
	public ImmutableCollection<String> getAnalyzedPathsWithErrors() {
		return errorPaths;
	}

	/** Returns all errors for a specific analyzed path. */
	public ImmutableCollection<PreCommitErrorDetail> getErrors(String analyzedPath) {
		// An unknown path yields an empty collection, not null.
		return pathToErrors.get(analyzedPath);
	}

	/** Returns all paths that were analyzed and for which findings were found. */
	public ImmutableCollection<String> getAnalyzedPathsWithFindings() {
		return findingPaths;
	}

	/** Returns all findings for a specific analyzed path. */
	public ImmutableCollection<TrackedFinding> getFindings(String analyzedPath) {
		return pathToFindings.get(analyzedPath);
	}

	/** Returns all findings. */
	public ImmutableCollection<TrackedFinding> getAllFindings() {
		return pathToFindings.values();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/** Returns a single string containing all global errors. */
	public String getSquashedGlobalErrors() {
		// Messages are joined with newlines. With no errors the result is an empty string.
		return globalErrors.stream().map(errorDetail -> (errorDetail).message).collect(Collectors.joining("\n"));
	}

	/** Returns a single string containing all precommit errors on an uniform path. */
	public String getSquashedErrors(String analyzedPath) {
		ImmutableCollection<PreCommitErrorDetail> errors = getErrors(analyzedPath);
		return errors.stream().map(errorDetail -> (errorDetail).message).collect(Collectors.joining("\n"));
	}

	/**
	 * Details about an error that happened during pre-commit. A PreCommitError can either:
	 * <ul>
	 * <li>Be global (not affect a specific {@link ResourceReference} or aggregate)
	 * <li>Concern one analyzable resource
	 * </ul>
	 */
	public static class PreCommitErrorDetail {
		/**
		 * Error type for the case when Melnevo returned an DEPRECATED result, as it does not yet support the pre-commit API.
		 */
		public static final String LEGACY_ERROR_TYPE = "LEGACY_PRE_COMMIT_ERRORS";

		public static final String SERVER_NOT_REACHABLE = "SERVER_NOT_REACHABLE";
		public static final String PRE_COMMIT_API_NOT_SUPPORTED = "PRE_COMMIT_NOT_SUPPORTED";

		/** The type of the error. */
		private final String type;

		/** The error message. */
		private final String message;

		/** The uniform path of the affected resource, if available. */
		private final @Nullable String affectedUniformPath;

		/** Whether this error invalidates the results or not. */
		private final boolean resultsInvalid;

		/** Creates a new pre-commit error. */
		public PreCommitErrorDetail(String type, String message, @Nullable String affectedUniformPath,
									boolean resultsInvalid) {
			this.type = type;
			this.message = message;
			this.affectedUniformPath = affectedUniformPath;
			this.resultsInvalid = resultsInvalid;
		}

		/** Returns the error type. */
		public String getType() {
			return type;
		}

		/** Returns the error message. */
		public String getMessage() {
			return message;
		}

		/** Returns the uniform path of the affected resource or null, if this is a global error. */
		public @Nullable String getAffectedUniformPath() {
			return affectedUniformPath;
		}

		/**
		 * Returns whether this error invalidates precommit results or not. Precommit results might not be returned if
		 * this error invalidates.
		 */
		public boolean invalidatesResults() {
			return resultsInvalid;
		}
	}

	/** Creates a new builder for a pending pre-commit result with the given token. */
	public static PreCommitResultBuilder pending(@Nullable String token) {
		// A null token is accepted and yields a finished result.
		return new PreCommitResultBuilder(token);
	}

	/**
	 * Creates a new builder for a finished pre-commit result. This will have a token value of null and thereby not be
	 * pending.
	 */
	public static PreCommitResultBuilder finished() {
		return new PreCommitResultBuilder(null);
	}

	/**
	 * Used to create instances of {@link PreCommitResult}. Is used as a stepwise builder to distinguish between pending
	 * and finished pre-commit results.
	 */
	public static class PreCommitResultBuilder {
		private final @Nullable String token;
		private final ImmutableSet.Builder<String> allPaths;
		private final ImmutableSet.Builder<PreCommitErrorDetail> globalErrors;
		private final ImmutableMultimap.Builder<String, TrackedFinding> pathToFindings;
		private final ImmutableMultimap.Builder<String, PreCommitErrorDetail> pathToErrors;

		/** Creates a new builder. */
		private PreCommitResultBuilder(@Nullable String token) {
			this.token = token;
			this.allPaths = new ImmutableSet.Builder<>();
			this.globalErrors = new ImmutableSet.Builder<>();
			this.pathToFindings = new ImmutableMultimap.Builder<>();
			this.pathToErrors = new ImmutableMultimap.Builder<>();
		}

		/**
		 * Adds the given errors to the result that will be built. The errors will be added locally or globally depending
		 * on whether they have a uniform path set or not.
		 */
		public PreCommitResultBuilder addErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			// A null collection is ignored. Each error is routed by whether it has an affected
			// uniform path.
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

		/** Adds a global error to the result that will be built. */
		public PreCommitResultBuilder addGlobalError(String type, String message, boolean resultsInvalid) {
			return addGlobalError(new PreCommitErrorDetail(type, message, null, resultsInvalid));
		}

		/** Adds a global error to the result that will be built. */
		public PreCommitResultBuilder addGlobalError(PreCommitErrorDetail errorDetail) {
			return addGlobalErrors(Collections.singleton(errorDetail));
		}

		/** Adds multiple global errors to the result that will be built. */
		public PreCommitResultBuilder addGlobalErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			if (errors == null) {
				return this;
			}
			// The whole batch is validated before anything is added, so one bad error adds none of
			// them.
			Preconditions.checkArgument(errors.stream().allMatch(error -> error.getAffectedUniformPath() == null),
					"Global errors can not have a affected uniform path.");
			this.globalErrors.addAll(errors);
			return this;
		}

		/** Adds a local error to the result that will be built. */
		public PreCommitResultBuilder addLocalError(String type, String message, String affectedUniformPath,
													boolean resultsInvalid) {
			return addLocalError(new PreCommitErrorDetail(type, message, affectedUniformPath, resultsInvalid));
		}

		/** Adds a local error to the result that will be built. */
		public PreCommitResultBuilder addLocalError(PreCommitErrorDetail errorDetail) {
			return addLocalErrors(Collections.singleton(errorDetail));
		}

		/** Adds multiple local error to the result that will be built. */
		public PreCommitResultBuilder addLocalErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			if (errors == null) {
				return this;
			}
			// Errors are checked one at a time, so errors before a failing one are already stored.
			for (PreCommitErrorDetail error : errors) {
				Preconditions.checkNotNull(error.getAffectedUniformPath(),
						"Local errors need to have a affected uniform path.");
				pathToErrors.put(error.getAffectedUniformPath(), error);
			}
			return this;
		}

		/** Adds a finding to the result that will be built. */
		public PreCommitResultBuilder addFinding(TrackedFinding finding) {
			return addFindings(Collections.singleton(finding));
		}

		/** Adds multiple finding to the result that will be built. */
		public PreCommitResultBuilder addFindings(@Nullable Collection<TrackedFinding> findings) {
			if (findings == null) {
				return this;
			}
			for (TrackedFinding finding : findings) {
				// Findings are keyed by the raw uniform path string of their main location.
				pathToFindings.put(finding.getLocation().getUniformPath(), finding);
			}
			return this;
		}

		/** Adds multiple general paths to the result that will be built. */
		public PreCommitResultBuilder addGeneralPaths(@Nullable Collection<String> paths) {
			if (paths == null) {
				return this;
			}
			this.allPaths.addAll(paths);
			return this;
		}

		/** Creates the result from this builder. */
		public PreCommitResult build() {
			ImmutableMultimap<String, TrackedFinding> pathToFindings = this.pathToFindings.build();
			ImmutableMultimap<String, PreCommitErrorDetail> pathToErrors = this.pathToErrors.build();

			// Only errors that invalidate results mark a path as an error path.
			ImmutableSet<String> errorPaths = pathToErrors.entries().stream()
					.filter(entry -> entry.getValue().invalidatesResults())
					.map(Map.Entry::getKey)
					.collect(ImmutableSet.toImmutableSet());

			// Finding paths are paths with findings plus general paths without invalidating
			// errors. E.g. general {a, b}, an invalidating error on b and a finding on c give
			// findingPaths {c, a} and errorPaths {b}. A path with both findings and an
			// invalidating error lands in both sets.
			ImmutableSet<String> findingsPaths = new ImmutableSet.Builder<String>()
					.addAll(pathToFindings.keySet())
					.addAll(Sets.filter(allPaths.build(), path -> !errorPaths.contains(path)))
					.build();
			// This runs after findingsPaths was computed from the earlier allPaths snapshot. With
			// the example above, allPaths becomes {a, b, c}.
			this.allPaths.addAll(errorPaths).addAll(findingsPaths);

			return new PreCommitResult(token, globalErrors.build(), allPaths.build(), errorPaths, findingsPaths,
					pathToErrors, pathToFindings);
		}
	}
}
