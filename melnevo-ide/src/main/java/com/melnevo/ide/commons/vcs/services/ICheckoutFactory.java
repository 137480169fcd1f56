package com.melnevo.ide.commons.vcs.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.util.Optional;

/**
 * Service for opening the VCS checkout that contains a resource.
 */
public interface ICheckoutFactory extends IPluginService {

	/** Returns the kinds of checkouts this factory can open, in the order they are tried. */
	ImmutableList<ISupportedCheckout> getSupportedCheckouts();

	/**
	 * Opens the checkout that contains the given resource. The caller must close the returned checkout.
	 *
	 * @return the checkout, or empty if the resource is not in a checkout of any supported kind.
	 * @throws CheckoutException if the checkout exists but cannot be opened.
	 */
	Optional<ICheckout> openCheckout(ResourceReference resource) throws CheckoutException;
}
