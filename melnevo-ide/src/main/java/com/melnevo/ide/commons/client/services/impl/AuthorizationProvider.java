package com.melnevo.ide.commons.client.services.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.exceptions.AuthenticationFailedException;
import com.melnevo.ide.commons.client.exceptions.CredentialHelperFailureException;
import com.melnevo.ide.commons.client.impl.IAuthorizationProvider;
import com.melnevo.ide.commons.client.impl.OkHttpUtils;
import com.melnevo.ide.commons.notification.impl.ECredentialHelperFailure;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@linkplain IAuthorizationProvider Provides} the authorization headers that {@linkplain Attempts attempts} prepare
 * for the connections to Melnevo servers.
 *
 * <p>
 * The credentials of a server may serve several {@linkplain EAuthenticationScheme schemes}. Each attempt prefers the
 * scheme that was last prepared for the credentials, reruns the credential helper of a {@linkplain
 * EAuthenticationScheme#isRefreshable() refreshable} scheme once if its header was rejected, and otherwise moves on to
 * the next scheme that the credentials can serve. Headers are computed under a lock per credentials, so that
 * concurrent attempts reuse a header that another attempt has just prepared.
 */
public final class AuthorizationProvider implements IAuthorizationProvider {

	private static final Logger LOGGER = LogManager.getLogger(AuthorizationProvider.class);

	/**
	 * Pairs a header with the scheme it was made for, so an attempt can tell whether the stored
	 * header belongs to the scheme it is attempting.
	 */
	private record Authorization(EAuthenticationScheme scheme, String header) {
	}

	private final CredentialHelperRunner credentialHelperRunner;

	/** The authorization that was last prepared for each server's credentials. */
	private final ConcurrentHashMap<MelnevoServerCredentials, Authorization> authorizations = new ConcurrentHashMap<>();

	/** The lock of each server's credentials, protecting against concurrent preparation of their headers. */
	private final ConcurrentHashMap<MelnevoServerCredentials, Object> locks = new ConcurrentHashMap<>();

	/** Creates a provider that runs the credential helpers of the given credentials as needed. */
	public AuthorizationProvider() {
		this(new CredentialHelperRunner());
	}

	/** Creates a provider that uses the given helper runner. */
	@VisibleForTesting
	AuthorizationProvider(CredentialHelperRunner credentialHelperRunner) {
		this.credentialHelperRunner = Objects.requireNonNull(credentialHelperRunner);
	}

	/** Creates the supervisor that governs the authorization {@linkplain Attempts attempts} for the given server. */
	public Attempts start(MelnevoServerCredentials credentials) {
		return new Attempts(credentials);
	}

	/** Returns the header that an attempt last prepared for the given credentials. */
	@Override
	public String provideAuthorizationHeader(MelnevoServerCredentials credentials) {
		Authorization authorization = authorizations.get(credentials);
		// Throws an IllegalStateException until some attempt for equal credentials has prepared a
		// header, because both maps are keyed by the credentials.
		Preconditions.checkState(authorization != null, "No call prepared a header for %s", credentials);
		return authorization.header();
	}

	/**
	 * The authorization attempts for the server of the given credentials. Call {@link #prepare()} before each attempt
	 * and then use the {@linkplain #provideAuthorizationHeader(MelnevoServerCredentials) provided header}. After a
	 * {@code 401}, pass the exception to {@link #reject(AuthenticationFailedException)}; if preparing fails because of
	 * the credential helper, pass that exception to {@link #reject(CredentialHelperFailureException)}. Stop once
	 * {@link #prepare()} returns {@code false}.
	 */
	public final class Attempts {

		private final MelnevoServerCredentials credentials;

		/** The scheme {@linkplain #prepare() prepared} for the currently done or potential next attempt. */
		private @Nullable EAuthenticationScheme scheme;

		/** The header {@linkplain #prepare() prepared} for the currently done or potential next attempt. */
		private @Nullable String sentHeader;

		/** Whether the credential helper of the {@linkplain #scheme attempted scheme} is already due to be rerun. */
		private boolean refreshed;

		/** Whether a header was {@linkplain #prepare() prepared} since the last {@linkplain #reject reject}. */
		private boolean preparedSinceReject;

		/** Whether the last rejection challenged the {@linkplain #scheme attempted scheme}. */
		private boolean attemptedSchemeChallenged;

		/** The schemes that were {@linkplain #markUsedUp() used up}. */
		private final EnumSet<EAuthenticationScheme> usedUp = EnumSet.noneOf(EAuthenticationScheme.class);

		/** Creates the supervisor that governs the authorization {@linkplain Attempts attempts} for the server. */
		private Attempts(MelnevoServerCredentials credentials) {
			this.credentials = Objects.requireNonNull(credentials);
		}

		/**
		 * Chooses a scheme to attempt and prepares the corresponding header. Call it once before each attempt and
		 * again after each {@linkplain #reject rejection}.
		 *
		 * @return {@code true} if a header has been prepared to attempt a scheme; {@code false} if the credentials can't
		 * serve a scheme that wasn't used up yet.
		 * @see #reject(AuthenticationFailedException)
		 */
		public boolean prepare() throws CredentialHelperFailureException {
			// Prepare and reject must alternate. A second prepare without a reject would treat the
			// header it already stored as one made by another attempt.
			Preconditions.checkState(!preparedSinceReject, "A header was prepared since the last reject");

			// All attempts for equal credentials synchronize on one lock object, created on first
			// use and then reused.
			synchronized (locks.computeIfAbsent(credentials, k -> new Object())) {
				Authorization stored = authorizations.get(credentials);

				// The scheme is null at first and after markUsedUp. Otherwise it is the scheme
				// whose helper is being rerun after a reject.
				if (scheme == null) {
					Optional<EAuthenticationScheme> next = chooseScheme(stored);

					if (next.isEmpty()) {
						return false;
					}

					scheme = next.get();
				}

				// The current scheme is given up before switching, so this attempt never comes
				// back to it.
				if (stored != null && stored.scheme() != scheme && !usedUp.contains(stored.scheme())) {
					// Another call prepared a different scheme that is not used up yet, so switch to it
					markUsedUp();
					scheme = stored.scheme();
				}

				EAuthenticationScheme attemptedScheme = Objects.requireNonNull(scheme);

				// A stored header that differs from the one this attempt sent was already
				// refreshed by another attempt, so it is reused without running the helper. On the
				// first prepare sentHeader is null, so any stored header of the scheme is reused.
				if (stored != null && stored.scheme() == attemptedScheme && !stored.header().equals(sentHeader)) {
					// Another call already prepared a new header for this scheme
					return markPrepared(stored.header());
				}

				// A CredentialHelperFailureException leaves the lock and nothing is stored. The
				// caller passes it to reject, which marks the scheme used up.
				Authorization authorization = computeAuthorization(credentials, attemptedScheme);

				if (authorization.header().equals(sentHeader)) {
					// Since we have to change something, we might as well try a new scheme
					LOGGER.debug("The credential helper for {} returned the rejected token again",
							credentials.getServerUrl());
					markUsedUp();
					// The recursion adds one scheme to usedUp on each step, so it ends after at
					// most one step per enum constant. The lock is reentrant, so the nested call
					// takes it again.
					return prepare();
				}

				// Storing the header lets concurrent attempts for the same credentials reuse it
				// instead of rerunning the helper.
				authorizations.put(credentials, authorization);
				return markPrepared(authorization.header());
			}
		}

		/** Remembers the given header as the one sent with the next attempt. */
		private boolean markPrepared(String header) {
			sentHeader = header;
			preparedSinceReject = true;
			return true;
		}

		/**
		 * Reacts to the {@linkplain #prepare() prepared header} being rejected with a {@code 401}. The attempted scheme
		 * is {@linkplain #markUsedUp() marked as used up} unless its credential helper may be rerun to create a new
		 * header for it.
		 */
		public void reject(AuthenticationFailedException exception) {
			Preconditions.checkArgument(exception.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED,
					"Only a 401 asks for other credentials, not a %s", exception.getStatusCode());

			Preconditions.checkState(preparedSinceReject, "No header was prepared since the last reject");
			preparedSinceReject = false;

			// A missing WWW-Authenticate header challenges no scheme.
			attemptedSchemeChallenged = AuthorizationProvider.parseChallengedSchemes(
					exception.getWwwAuthenticateHeader().orElse(null)).contains(scheme);

			// A scheme is refreshed at most once. Its flag is set here and cleared only by
			// markUsedUp.
			if (mayRefresh()) {
				// The next prepare reruns the credential helper for the same scheme
				refreshed = true;
			} else {
				markUsedUp();
			}
		}

		/** Reacts to the credential helper of the attempted scheme failing. */
		public void reject(CredentialHelperFailureException exception) {
			// An interrupt must end the whole call, so it is refused here instead of moving on to
			// another scheme.
			Preconditions.checkArgument(exception.getFailure() != ECredentialHelperFailure.COMMAND_INTERRUPTED,
					"An interrupt ends the call, so it asks for no other attempt");
			Preconditions.checkState(scheme != null, "No scheme was attempted");

			markUsedUp();
		}

		/** Chooses the scheme to prefer next for {@link #prepare()}ing a header. */
		private Optional<EAuthenticationScheme> chooseScheme(@Nullable Authorization stored) {
			// The previously prepared scheme, or the first compatible one
			EnumSet<EAuthenticationScheme> remaining = remainingSchemes();

			// The fallback is the first remaining scheme in declaration order, so BEARER comes
			// before BASIC when both can be served.
			if (stored == null || !remaining.contains(stored.scheme())) {
				return remaining.stream().findFirst();
			}

			return Optional.of(stored.scheme());
		}

		/**
		 * Whether the rejected header came from a refreshable credential helper that has not been rerun yet and should
		 * be rerun.
		 *
		 * @see #reject(AuthenticationFailedException)
		 */
		private boolean mayRefresh() {
			EAuthenticationScheme attemptedScheme = Objects.requireNonNull(scheme);

			// The helper was already rerun once, so a second rejection gives the scheme up.
			if (!attemptedScheme.isRefreshable() || refreshed) {
				return false;
			}

			EnumSet<EAuthenticationScheme> otherSchemes = remainingSchemes();
			otherSchemes.remove(attemptedScheme);

			// A 401 either asks for another scheme or rejects the credentials, at which case only a possibly fixed
			// attempted scheme can still work.
			return attemptedSchemeChallenged || otherSchemes.isEmpty();
		}

		private EnumSet<EAuthenticationScheme> remainingSchemes() {
			// A fresh set is built on each call, so callers may change it without affecting
			// usedUp.
			EnumSet<EAuthenticationScheme> remaining = AuthorizationProvider.candidateSchemes(credentials);
			remaining.removeAll(usedUp);
			return remaining;
		}

		/** Marks the attempted scheme as used up, so that it won't be attempted again. */
		private void markUsedUp() {
			// Clearing the per-scheme state lets the next scheme start without a sent header, a
			// refresh or a challenge.
			usedUp.add(Objects.requireNonNull(scheme));
			scheme = null;
			sentHeader = null;
			refreshed = false;
			attemptedSchemeChallenged = false;
		}
	}

	/** The authentication schemes that the given credentials can serve. */
	private static EnumSet<EAuthenticationScheme> candidateSchemes(MelnevoServerCredentials credentials) {
		EnumSet<EAuthenticationScheme> schemes = EnumSet.allOf(EAuthenticationScheme.class);
		schemes.removeIf(scheme -> !canServe(credentials, scheme));
		return schemes;
	}

	/** Whether the given credentials have what the given scheme needs. */
	private static boolean canServe(MelnevoServerCredentials credentials, EAuthenticationScheme scheme) {
		// The switch has no default, so a new enum constant fails to compile here until it is
		// handled.
		return switch (scheme) {
			case BEARER -> credentials.getCredentialHelper().isPresent();
			case BASIC -> credentials.getAccessKey().isPresent();
		};
	}

	/** Creates the authorization for the {@code attemptedScheme}, running the credential helper for Bearer. */
	private Authorization computeAuthorization(MelnevoServerCredentials credentials,
											   EAuthenticationScheme attemptedScheme)
			throws CredentialHelperFailureException {
		String header = switch (attemptedScheme) {
			case BEARER -> createBearerAuthorizationHeader(credentialHelperRunner.run(credentials));
			case BASIC -> createBasicAuthorizationHeader(credentials);
		};
		return new Authorization(attemptedScheme, header);
	}

	/** Parses the {@code schemes} from a {@code WWW-Authenticate} header. */
	@VisibleForTesting
	static ImmutableSet<EAuthenticationScheme> parseChallengedSchemes(@Nullable String wwwAuthenticateHeader) {
		if (wwwAuthenticateHeader == null) {
			return ImmutableSet.of();
		}

		return OkHttpUtils.parseChallengeSchemes(wwwAuthenticateHeader).stream()
				.map(EAuthenticationScheme::fromName)
				.flatMap(Optional::stream)
				.collect(ImmutableSet.toImmutableSet());
	}

	/** Creates the {@code Authorization} header for the given Bearer authentication credential. */
	@VisibleForTesting
	static String createBearerAuthorizationHeader(String authenticationCredential) {
		// The token is not checked here. CredentialHelperRunner checks its syntax before it is
		// returned.
		return "Bearer " + authenticationCredential;
	}

	/**
	 * Example: username "u" and access key "k" give "u:k", which encodes to "Basic dTpr".
	 */
	@VisibleForTesting
	static String createBasicAuthorizationHeader(MelnevoServerCredentials credentials) {
		Optional<String> accessKey = credentials.getAccessKey();
		Preconditions.checkArgument(accessKey.isPresent(), "Basic authentication needs an access key");
		String userPass = credentials.getUsername() + ":" + accessKey.get();

		// Basic authentication is ISO-8859-1 under the hood
		return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.ISO_8859_1));
	}
}
