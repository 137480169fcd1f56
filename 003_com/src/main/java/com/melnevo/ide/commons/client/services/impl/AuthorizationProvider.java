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
 * Provides the {@code Authorization} header value for the Melnevo servers. It caches the prepared header per server
 * and tries the authentication schemes the credentials allow one after another.
 */
public final class AuthorizationProvider implements IAuthorizationProvider {

	private static final Logger LOGGER = LogManager.getLogger(AuthorizationProvider.class);

	private final CredentialHelperRunner credentialHelperRunner;

	/** Per server: the authorization that was last prepared. */
	private final ConcurrentHashMap<MelnevoServerCredentials, Authorization> authorizations = new ConcurrentHashMap<>();
	/** One lock per server, so servers are prepared in parallel while each server is prepared by one call at a time. */
	private final ConcurrentHashMap<MelnevoServerCredentials, Object> locks = new ConcurrentHashMap<>();

	public AuthorizationProvider() {
		this(new CredentialHelperRunner());
	}

	@VisibleForTesting
	AuthorizationProvider(CredentialHelperRunner credentialHelperRunner) {
		this.credentialHelperRunner = Objects.requireNonNull(credentialHelperRunner);
	}

	/**
	 * Starts tracking the attempts to find an accepted {@code Authorization} header for the given server.
	 *
	 * @param credentials the server a header is prepared for
	 * @return the attempts to be used for a single call to the server
	 */
	public Attempts start(MelnevoServerCredentials credentials) {
		return new Attempts(credentials);
	}

	/** Returns the header that was last prepared for the server. */
	@Override
	public String provideAuthorizationHeader(MelnevoServerCredentials credentials) {
		Authorization authorization = authorizations.get(credentials);
		// Fails with IllegalStateException until some call has prepared a header for this server.
		// All calls share the cache, so the header may come from another call.
		Preconditions.checkState(authorization != null, "No call prepared a header for %s", credentials);
		return authorization.header();
	}

	private static EnumSet<EAuthenticationScheme> candidateSchemes(MelnevoServerCredentials credentials) {
		// EnumSet iterates in declaration order, so the first declared usable scheme is the
		// default choice when nothing is cached.
		EnumSet<EAuthenticationScheme> schemes = EnumSet.allOf(EAuthenticationScheme.class);
		schemes.removeIf(scheme -> !canServe(credentials, scheme));
		return schemes;
	}

	/** Whether the credentials can build an {@code Authorization} header that follows the given scheme. */
	private static boolean canServe(MelnevoServerCredentials credentials, EAuthenticationScheme scheme) {
		// Credentials with neither a credential helper nor an access key serve no scheme, so
		// prepare returns false right away.
		return switch (scheme) {
			case BEARER -> credentials.getCredentialHelper().isPresent();
			case BASIC -> credentials.getAccessKey().isPresent();
		};
	}

	/**
	 * Computes a fresh {@code Authorization} header for the scheme and wraps it into the object that caches it.
	 *
	 * @throws CredentialHelperFailureException if the credential helper could not be executed
	 */
	private Authorization computeAuthorization(MelnevoServerCredentials credentials, EAuthenticationScheme scheme)
			throws CredentialHelperFailureException {
		String header = switch (scheme) {
			case BEARER -> createBearerAuthorizationHeader(credentialHelperRunner.run(credentials));
			case BASIC -> createBasicAuthorizationHeader(credentials);
		};
		return new Authorization(scheme, header);
	}

	/**
	 * Extracts the schemes a {@code WWW-Authenticate} header asks for.
	 *
	 * @param wwwAuthenticateHeader the header sent by the server, {@code null} for servers that do not send it
	 * @return the known schemes the header challenges
	 */
	@VisibleForTesting
	static ImmutableSet<EAuthenticationScheme> parseChallengedSchemes(@Nullable String wwwAuthenticateHeader) {
		if (wwwAuthenticateHeader == null) {
			return ImmutableSet.of();
		}
		// Scheme names that fromName does not map are dropped, so a challenge naming only unknown
		// schemes counts as challenging none.
		return OkHttpUtils.parseChallengeSchemes(wwwAuthenticateHeader).stream().map(EAuthenticationScheme::fromName)
				.flatMap(Optional::stream).collect(ImmutableSet.toImmutableSet());
	}

	/** Wraps a fetched token into the {@code Bearer} scheme. */
	@VisibleForTesting
	static String createBearerAuthorizationHeader(String token) {
		return "Bearer " + token;
	}

	/** Builds the {@code Basic} header from the user name and the access key. */
	@VisibleForTesting
	static String createBasicAuthorizationHeader(MelnevoServerCredentials credentials) {
		Optional<String> accessKey = credentials.getAccessKey();
		Preconditions.checkArgument(accessKey.isPresent(), "Basic authentication needs an access key");
		String userPass = credentials.getUsername() + ":" + accessKey.get();
		// Characters outside ISO-8859-1 are encoded as '?'. Example: user u and key k give u:k and
		// the header Basic dTpr.
		return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A prepared {@code Authorization} header and the scheme it follows, so rejects can be matched to it. */
	private record Authorization(EAuthenticationScheme scheme, String header) {
	}

	/**
	 * Tracks the schemes and headers that were tried for a single call to a server. It remembers the used up schemes
	 * and the last sent header.
	 */
	public final class Attempts {

		private final MelnevoServerCredentials credentials;

		/** The scheme of the next header to prepare, {@code null} while none was chosen or the last one was used up. */
		private @Nullable EAuthenticationScheme scheme;
		/** The last prepared header, for recognizing that a cached header was already rejected. */
		private @Nullable String sentHeader;
		/** Whether the scheme was already given another try with a fresh header. */
		private boolean refreshed;
		/** Whether the last reject challenged the attempted scheme in its {@code WWW-Authenticate} header. */
		private boolean attemptedSchemeChallenged;
		/** Whether a header is prepared since the last reject. */
		private boolean preparedSinceReject;
		/** The schemes that were rejected or whose credential helper failed. */
		private final EnumSet<EAuthenticationScheme> usedUp = EnumSet.noneOf(EAuthenticationScheme.class);

		/**
		 * Only start creates attempts. Each belongs to a single call and keeps unsynchronized
		 * state; only the shared cache is guarded.
		 */
		private Attempts(MelnevoServerCredentials credentials) {
			this.credentials = Objects.requireNonNull(credentials);
		}

		/**
		 * Prepares the header for the next attempt.
		 *
		 * @return whether a header was prepared, {@code false} means that all schemes are used up
		 * @throws CredentialHelperFailureException if the credential helper could not be executed
		 */
		public boolean prepare() throws CredentialHelperFailureException {
			// prepare and reject must alternate, so a second prepare without a reject in between
			// fails.
			Preconditions.checkState(!preparedSinceReject, "A header was prepared since the last reject");
			// computeIfAbsent yields one lock object per server, and lock entries are never
			// removed.
			synchronized (locks.computeIfAbsent(credentials, key -> new Object())) {
				Authorization stored = authorizations.get(credentials);
				if (scheme == null) {
					Optional<EAuthenticationScheme> next = chooseScheme(stored);
					if (next.isEmpty()) {
						return false;
					}
					scheme = next.get();
				}
				if (stored != null && stored.scheme() != scheme && !usedUp.contains(stored.scheme())) {
					// Another call of the server prepared a header of a scheme that was not used up.
					markUsedUp();
					// This call has just given up its own scheme and follows the stored one, so
					// concurrent calls send the same header.
					scheme = stored.scheme();
				}
				EAuthenticationScheme attemptedScheme = Objects.requireNonNull(scheme);
				// A cached header equal to the one last sent was rejected, so only a different one
				// is reused. Otherwise a fresh header is computed, which runs the credential
				// helper for BEARER.
				if (stored != null && stored.scheme() == attemptedScheme && !stored.header().equals(sentHeader)) {
					return markPrepared(stored.header());
				}
				Authorization authorization = computeAuthorization(credentials, attemptedScheme);
				if (authorization.header().equals(sentHeader)) {
					// The credential helper returned the token the server rejected; its scheme is used up.
					LOGGER.debug("The credential helper for {} returned the rejected token again",
							credentials.getServerUrl());
					markUsedUp();
					// Each recursion adds a scheme to usedUp, so the depth is bounded by the
					// number of schemes. preparedSinceReject is still false here, and the lock is
					// reentrant.
					return prepare();
				}
				// Cached only once it differs from the rejected header, so the cache is not
				// overwritten with a header this call just saw rejected.
				authorizations.put(credentials, authorization);
				return markPrepared(authorization.header());
			}
		}

		private boolean markPrepared(String header) {
			sentHeader = header;
			preparedSinceReject = true;
			return true;
		}

		/**
		 * Reacts to a 401 answer.
		 *
		 * @param e the thrown exception, which carries the {@code WWW-Authenticate} header of the answer
		 */
		public void reject(AuthenticationFailedException e) {
			Preconditions.checkArgument(e.getStatusCode() == 401, "Only a 401 asks for other credentials, not a %s",
					e.getStatusCode());
			Preconditions.checkState(preparedSinceReject, "No header was prepared since the last reject");
			preparedSinceReject = false;
			attemptedSchemeChallenged = parseChallengedSchemes(e.getWwwAuthenticateHeader().orElse(null))
					.contains(scheme);
			// A refresh keeps scheme and sentHeader, so the next prepare skips the rejected cached
			// header and computes a new one.
			if (mayRefresh()) {
				// The credential helper may know a fresh token, try it again with its scheme.
				refreshed = true;
			} else {
				markUsedUp();
			}
		}

		/** Reacts to a failure of the credential helper by giving up the attempted scheme. */
		public void reject(CredentialHelperFailureException e) {
			Preconditions.checkArgument(e.getFailure() != ECredentialHelperFailure.COMMAND_INTERRUPTED,
					"An interrupt ends the call, so it asks for no other attempt");
			// A helper failure is thrown from prepare before the header is marked prepared. So
			// scheme is set and preparedSinceReject stays false, which allows the next prepare.
			Preconditions.checkState(scheme != null, "No scheme was attempted");
			markUsedUp();
		}

		/** A scheme that is not used up, preferring the one that is cached and thus saves the credential helper. */
		private Optional<EAuthenticationScheme> chooseScheme(@Nullable Authorization stored) {
			EnumSet<EAuthenticationScheme> remaining = remainingSchemes();
			if (stored != null && remaining.contains(stored.scheme())) {
				return Optional.of(stored.scheme());
			}
			return remaining.stream().findFirst();
		}

		/**
		 * Whether the attempted scheme may be tried once more with a fresh header: only a refreshable scheme that was
		 * not refreshed yet, and only if the server challenged it or no other scheme remains.
		 */
		private boolean mayRefresh() {
			EAuthenticationScheme attemptedScheme = Objects.requireNonNull(scheme);
			// Each scheme gets at most one refresh per call; markUsedUp clears the flag for the
			// next scheme.
			if (!attemptedScheme.isRefreshable() || refreshed) {
				return false;
			}
			EnumSet<EAuthenticationScheme> otherSchemes = remainingSchemes();
			otherSchemes.remove(attemptedScheme);
			// Example: a rejected BEARER header whose 401 challenges Bearer is refreshed. Without
			// that challenge, and with BASIC still remaining, BEARER is used up and BASIC is
			// tried.
			if (attemptedSchemeChallenged || otherSchemes.isEmpty()) {
				return true;
			}
			return false;
		}

		private EnumSet<EAuthenticationScheme> remainingSchemes() {
			EnumSet<EAuthenticationScheme> remaining = candidateSchemes(credentials);
			remaining.removeAll(usedUp);
			return remaining;
		}

		/** Gives up the scheme of the last prepared header and forces the next attempt to choose another scheme. */
		private void markUsedUp() {
			// Clears all per-scheme state, so the next scheme starts with no refresh, no challenge
			// and no rejected header.
			usedUp.add(Objects.requireNonNull(scheme));
			scheme = null;
			sentHeader = null;
			refreshed = false;
			attemptedSchemeChallenged = false;
		}
	}
}
