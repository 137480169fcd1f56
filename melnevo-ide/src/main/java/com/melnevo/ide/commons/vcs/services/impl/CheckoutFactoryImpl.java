package com.melnevo.ide.commons.vcs.services.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link ICheckoutFactory} that tries the given kinds of checkouts in their order and opens the first one that
 * contains the resource.
 */
public class CheckoutFactoryImpl implements ICheckoutFactory {

	private static final Logger LOGGER = LogManager.getLogger(CheckoutFactoryImpl.class);

	private final ImmutableList<ISupportedCheckout> supportedCheckouts;

	/**
	 * Creates the factory.
	 *
	 * @param supportedCheckouts the kinds of checkouts to try, in this order.
	 */
	public CheckoutFactoryImpl(ISupportedCheckout... supportedCheckouts) {
		this.supportedCheckouts = ImmutableList.copyOf(supportedCheckouts);
	}

	@Override
	public ImmutableList<ISupportedCheckout> getSupportedCheckouts() {
		return supportedCheckouts;
	}

	@Override
	public Optional<ICheckout> openCheckout(ResourceReference resource) throws CheckoutException {
		LOGGER.traceEntry(null, resource);
		for (ISupportedCheckout supportedCheckout : getSupportedCheckouts()) {
			Optional<? extends ICheckout> checkout = supportedCheckout.openCheckout(resource);
			if (checkout.isPresent()) {
				LOGGER.debug("Found {} checkout for {}.", supportedCheckout.getDisplayName(), resource);
				return LOGGER.traceExit(Optional.of(checkout.get()));
			}
		}
		LOGGER.debug("No checkout found for {}.", resource);
		return LOGGER.traceExit(Optional.empty());
	}
}
