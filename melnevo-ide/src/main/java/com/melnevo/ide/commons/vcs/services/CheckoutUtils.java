package com.melnevo.ide.commons.vcs.services;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilities for working with VCS checkouts.
 */
public final class CheckoutUtils {

	private static final Logger LOGGER = LogManager.getLogger(CheckoutUtils.class);

	private CheckoutUtils() {
		// Utility class.
	}

	/**
	 * Returns the branch checked out in the checkout that contains the given resource. Returns empty if the resource
	 * is not under version control, the branch cannot be determined, or the checkout cannot be accessed (which is
	 * logged).
	 */
	public static Optional<String> getCheckedOutBranch(ICheckoutFactory checkoutFactory, ResourceReference resource) {
		LOGGER.traceEntry(null, resource);
		try {
			Optional<ICheckout> checkout = checkoutFactory.openCheckout(resource);
			if (checkout.isEmpty()) {
				LOGGER.debug("{} is not under version control.", resource);
				return LOGGER.traceExit(Optional.empty());
			}
			try (ICheckout openCheckout = checkout.get()) {
				return LOGGER.traceExit(openCheckout.getCheckedOutBranch());
			}
		} catch (CheckoutException e) {
			LOGGER.warn("Could not determine the checked-out branch of {}.", resource, e);
			return LOGGER.traceExit(Optional.empty());
		}
	}
}
