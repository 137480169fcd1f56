package com.melnevo.ide.commons.vcs.services;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.util.Optional;

/**
 * A kind of VCS checkout (e.g. Git) that a {@link ICheckoutFactory} can open.
 */
public interface ISupportedCheckout {

	/** Returns the name of the version control system shown to the user, e.g. {@code Git}. */
	String getDisplayName();

	/**
	 * Opens the checkout of this kind that contains the given resource.
	 *
	 * @return the checkout, or empty if the resource is not in a checkout of this kind.
	 * @throws CheckoutException if the checkout exists but cannot be opened.
	 */
	Optional<? extends ICheckout> openCheckout(ResourceReference resource) throws CheckoutException;
}
