package com.melnevo.ide.commons.client;

import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;

/**
 * A call of a service client, e.g. {@code client -> client.getProjects()}, that may fail with a network problem or
 * with the API-specific exception {@code E}.
 *
 * @param <C> the type of the service client.
 * @param <T> the type of the call's result.
 * @param <E> the API-specific exception that the call may throw.
 */
@FunctionalInterface
public interface IServiceCallFunction<C, T, E extends Exception> {

	/** Performs the call with the given client. */
	T apply(C client) throws NetworkExceptionBase, E;
}
