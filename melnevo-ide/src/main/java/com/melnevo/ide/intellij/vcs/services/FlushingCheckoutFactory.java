/*
 * Hands out the parent factory's checkouts, each wrapped so that reading changes first saves open
 * editor buffers to disk.
 */
package com.melnevo.ide.intellij.vcs.services;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;
import com.melnevo.ide.commons.vcs.services.impl.CheckoutFactoryImpl;

import java.util.Optional;

public class FlushingCheckoutFactory extends CheckoutFactoryImpl {

	public FlushingCheckoutFactory(ISupportedCheckout... supportedCheckouts) {
		super(supportedCheckouts);
	}

	@Override
	public Optional<ICheckout> openCheckout(ResourceReference resource) throws CheckoutException {
		// Optional.map wraps only a present checkout, so an empty result stays empty and
		// exceptions pass through unchanged.
		return super.openCheckout(resource).map(FlushingCheckoutWrapper::new);
	}
}
