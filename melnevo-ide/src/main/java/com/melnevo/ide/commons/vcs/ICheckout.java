package com.melnevo.ide.commons.vcs;

import com.melnevo.ide.commons.model.ResourceReference;

import java.util.List;
import java.util.Optional;

/**
 * A local checkout (working copy) of a version control system. Checkouts hold resources and must be closed.
 */
public interface ICheckout extends AutoCloseable {

	/** Returns the root folder of the checkout. */
	ResourceReference getCheckoutRoot();

	/** Returns the name of the branch that is checked out, if it can be determined. */
	Optional<String> getCheckedOutBranch() throws CheckoutException;

	/**
	 * Returns up to {@code limit} of the most recent revisions of the checkout, the most recent one first.
	 */
	List<RevisionDescriptor> getMostRecentRevisions(int limit) throws CheckoutException;

	/** Returns the changes in the checkout that have not been committed yet. */
	ChangeSet getUncommittedChanges() throws CheckoutException;

	/**
	 * Returns all changes since the given revision: the committed ones as well as the uncommitted ones.
	 */
	ChangeSet getChanges(RevisionDescriptor sinceRevision) throws CheckoutException;

	/** Releases the resources held by this checkout. */
	@Override
	void close();
}
