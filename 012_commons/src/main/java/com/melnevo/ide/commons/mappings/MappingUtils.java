package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.util.Optional;

/**
 * Utilities for working with mapped resources.
 */
public final class MappingUtils {

	private MappingUtils() {
		// Utility class.
	}

	/**
	 * Returns the branch for the given local resource: the branch of its mapped remote resource if the mapping
	 * determines one, else the branch checked out in the resource's checkout, else empty.
	 */
	public static Optional<String> getBranch(ICheckoutFactory checkoutFactory, ResourceReference resource,
			ResourceMappingResult mappingResult) {
		Optional<String> mappedBranch = mappingResult.getRemoteResource().getBranch();
		if (mappedBranch.isPresent()) {
			return mappedBranch;
		}
		return CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource);
	}
}
