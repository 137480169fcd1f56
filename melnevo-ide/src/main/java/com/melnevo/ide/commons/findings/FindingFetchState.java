package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The state of a value that is fetched asynchronously. */
public abstract class FindingFetchState {

	/** Generic type for a finding fetch that has not yet started. */
	private static final class NotYetFetchedState extends FindingFetchState {

		/** We only use one instance of this generic state. */
		private static final FindingFetchState.NotYetFetchedState INSTANCE = new FindingFetchState.NotYetFetchedState();

		@Override
		public boolean hasNotBeenFetched() {
			return true;
		}

	}

	/** Generic type for a pending finding fetch. */
	private static final class PendingState extends FindingFetchState {

		/** We only use one instance of this generic state. */
		private static final FindingFetchState.PendingState INSTANCE = new FindingFetchState.PendingState();

		@Override
		public boolean isPending() {
			return true;
		}

	}

	/** Generic type for a successful finding fetch. */
	private static final class SuccessfulState extends FindingFetchState {

		/** We only use one instance of this generic state. */
		private static final FindingFetchState.SuccessfulState INSTANCE = new FindingFetchState.SuccessfulState();

		@Override
		public boolean isSuccessful() {
			return true;
		}

	}

	/** Specific type for failed finding fetch. */
	private static final class FailedState extends FindingFetchState {

		/** The reason why fetching failed. */
		private final EFindingFetchError reason;

		/** The optional error message that provides more details about the failure. May be {@code null}. */
		private final String errorMessage;

		/**
		 * Constructs a new failed state.
		 *
		 * @param reason       the reason for the failure.
		 * @param errorMessage an optional error message that provides more details about the failure. May be {@code
		 *                         null}.
		 */
		private FailedState(EFindingFetchError reason, @Nullable String errorMessage) {
			Objects.requireNonNull(reason);
			this.reason = reason;
			this.errorMessage = errorMessage;
		}

		@Override
		public boolean isFailure() {
			return true;
		}

		@Override
		public @Nullable String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public EFindingFetchError getErrorReason() {
			return reason;
		}

		@Override
		public int hashCode() {
			return Objects.hash(reason, errorMessage);
		}

		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			} else if (other == this) {
				return true;
			} else if (other.getClass() != this.getClass()) {
				return false;
			} else {
				FindingFetchState.FailedState that = (FindingFetchState.FailedState) other;
				// The class check above guarantees the cast. Reasons are compared by identity, and
				// a null message equals only another null message.
				return that.getErrorReason() == this.getErrorReason()
						&& Objects.equals(that.getErrorMessage(), this.getErrorMessage());
			}
		}
	}

	/** Finding fetch may have been started once but finding may be outdated now. */
	private static final class OutdatedState extends FindingFetchState {

		/** We only use one instance of this generic state. */
		private static final FindingFetchState.OutdatedState INSTANCE = new FindingFetchState.OutdatedState();

		@Override
		public boolean isOutdated() {
			return true;
		}

	}

	/** Returns the singleton {@link FindingFetchState} that indicates that a fetch has not yet started. */
	public static FindingFetchState notYetFetched() {
		// The stateless states are shared singletons. The base equals and hashCode compare only
		// the runtime class, so two instances of the same kind would still be equal.
		return FindingFetchState.NotYetFetchedState.INSTANCE;
	}

	/** Returns the singleton {@link FindingFetchState} that indicates that a fetch is pending. */
	public static FindingFetchState pending() {
		return FindingFetchState.PendingState.INSTANCE;
	}

	/** Returns the singleton {@link FindingFetchState} that indicates that a fetch was successful. */
	public static FindingFetchState success() {
		return FindingFetchState.SuccessfulState.INSTANCE;
	}

	/** Returns a new {@link FindingFetchState} that represents a failed request. */
	public static FindingFetchState failure(EFindingFetchError reason, String message) {
		// Unlike the other factories, this creates a new object on every call. The message may be
		// null, but a null reason throws NullPointerException in the constructor.
		return new FindingFetchState.FailedState(reason, message);
	}

	/** The singleton {@link FindingFetchState} that indicates that a fetch might be outdated. */
	public static FindingFetchState outdated() {
		return FindingFetchState.OutdatedState.INSTANCE;
	}

	/** Returns {@code true} if the fetch has not been started yet. */
	public boolean hasNotBeenFetched() {
		// Each predicate is false by default, and each subclass overrides exactly one to true, so
		// at most one holds for any state.
		return false;
	}

	/** Returns {@code true} if the fetch is not yet completed. */
	public boolean isPending() {
		return false;
	}

	/** Returns {@code true} if the fetch was successful. */
	public boolean isSuccessful() {
		return false;
	}

	/** Returns {@code true} if fetching the state was not successful. */
	public boolean isFailure() {
		return false;
	}

	/** Returns {@code true} if the fetched findings may be outdated. */
	public boolean isOutdated() {
		return false;
	}

	/**
	 * Returns the reason why the fetch failed.
	 *
	 * @throws IllegalStateException if the fetch has not failed
	 */
	public EFindingFetchError getErrorReason() {
		// Only FailedState overrides the two error getters. Calling them on any other state
		// throws, so check isFailure first.
		throw new IllegalStateException("Finding fetch has not failed.");
	}

	/**
	 * Returns an optional error message that provides more details about the error.
	 *
	 * @throws IllegalStateException if the fetch has not failed
	 */
	public @Nullable String getErrorMessage() {
		throw new IllegalStateException("Finding fetch has not failed.");
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public int hashCode() {
		// This matches the class-only equals below. FailedState overrides both so that reason and
		// message count too.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass();
	}

}
