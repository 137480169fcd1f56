package com.melnevo.ide.commons.client.services;

import com.google.common.collect.ImmutableList;

/**
 * Supplies the products that an HTTP request states as the <tt>User-Agent</tt> header.
 * <p>
 * If the product's version or comment is empty then it is omitted.
 */
@FunctionalInterface
public interface IUserAgentStrategy {

	/**
	 * Gets the products of the <tt>User-Agent</tt> header.
	 */
	ImmutableList<UserAgentProduct> getProducts();
}
