package com.melnevo.ide.commons.vcs.svn;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;

import java.util.List;

/**
 * Base class of Subversion working copies.
 */
public abstract class SubversionCheckoutBase implements ICheckout {

	/**
	 * Returns the most recent revisions of the working copy, the most recent one first, limited to the given number.
	 */
	@Override
	public List<RevisionDescriptor> getMostRecentRevisions(int limit) throws CheckoutException {
		Preconditions.checkArgument(limit >= 0, "The limit must not be negative: %s", limit);
		List<RevisionDescriptor> revisions = doReturnMostRecentRevisionDescriptor();
		return List.copyOf(revisions.subList(0, Math.min(limit, revisions.size())));
	}

	/** Returns the most recent revisions of the working copy, the most recent one first. */
	protected abstract List<RevisionDescriptor> doReturnMostRecentRevisionDescriptor() throws CheckoutException;

	/** Subversion working copies hold no resources by default; subclasses that do release them here. */
	@Override
	public void close() {
		// Nothing to release.
	}
}
