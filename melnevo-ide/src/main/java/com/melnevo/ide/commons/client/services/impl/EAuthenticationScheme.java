package com.melnevo.ide.commons.client.services.impl;

import java.util.Arrays;
import java.util.Optional;

/**
 * An authentication scheme that the credentials of a server can serve:
 *
 * <ul>
 * <li>{@link #BEARER} uses a bearer token that the credential helper provides
 * <li>{@link #BASIC} uses a user-password combination
 * </ul>
 */
public enum EAuthenticationScheme {

	/**
	 * The scheme for a bearer token that the credential helper provides. The scheme is {@linkplain #isRefreshable()
	 * refreshable} because a 401 may have been caused by a stale token, so the helper may be run again to get another
	 * token.
	 */
	BEARER(true),

	/**
	 * The scheme for a user-password combination. The scheme is not {@linkplain #isRefreshable() refreshable} because
	 * the combination doesn't change when it is created again.
	 */
	BASIC(false);

	private final boolean refreshable;

	EAuthenticationScheme(boolean refreshable) {
		this.refreshable = refreshable;
	}

	/**
	 * Whether a rejection of the scheme may have been caused by a stale credential and be fixed by rerunning the
	 * credential helper.
	 */
	public boolean isRefreshable() {
		return refreshable;
	}

	/** Finds the scheme with the given name, ignoring case. */
	public static Optional<EAuthenticationScheme> fromName(String name) {
		// Case is ignored, so "Bearer" and "BEARER" both give BEARER. An unknown name gives an
		// empty Optional, and parseChallengedSchemes drops it.
		return Arrays.stream(values()).filter(scheme -> scheme.name().equalsIgnoreCase(name)).findFirst();
	}
}
