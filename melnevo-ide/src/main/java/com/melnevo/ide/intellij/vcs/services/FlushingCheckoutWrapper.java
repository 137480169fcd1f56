/*
 * Decorates another checkout. Before delegating, both change queries save every open document
 * through the IDE's document manager on the UI thread, and they wait for the save to finish. All
 * other calls, equality and hashing go straight to the wrapped checkout, which is the only state
 * held.
 */
package com.melnevo.ide.intellij.vcs.services;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Ensures that the data on disk corresponds to the state in the IDE's buffers. {@link ICheckout} provides two methods
 * that require this: {@link ICheckout#getUncommittedChanges()} and {@link ICheckout#getChanges(RevisionDescriptor)}.
 */
public final class FlushingCheckoutWrapper implements ICheckout {

	private final ICheckout wrapped;

	public FlushingCheckoutWrapper(ICheckout wrapped) {
		// A null checkout fails here with NullPointerException, not on first use.
		this.wrapped = Objects.requireNonNull(wrapped);
	}

	@Override
	public ResourceReference getCheckoutRoot() {
		return wrapped.getCheckoutRoot();
	}

	@Override
	public Optional<String> getCheckedOutBranch() throws CheckoutException {
		return wrapped.getCheckedOutBranch();
	}

	@Override
	public List<RevisionDescriptor> getMostRecentRevisions(int limit) throws CheckoutException {
		return wrapped.getMostRecentRevisions(limit);
	}

	@Override
	public ChangeSet getUncommittedChanges() throws CheckoutException {
		// ensure that all changes are actually flushed to disk
		ApplicationManager.getApplication()
				.invokeAndWait(() -> FileDocumentManager.getInstance().saveAllDocuments());

		// invokeAndWait blocks this thread until the save has run on the event dispatch thread, so
		// the wrapped checkout reads files only after the editor's edits are written.
		return wrapped.getUncommittedChanges();
	}

	@Override
	public ChangeSet getChanges(RevisionDescriptor sinceRevision) throws CheckoutException {
		// ensure that all changes are actually flushed to disk
		ApplicationManager.getApplication()
				.invokeAndWait(() -> FileDocumentManager.getInstance().saveAllDocuments());
		// This uses the same save-then-delegate order, so a diff since the given revision includes
		// edits that were not yet saved.
		return wrapped.getChanges(sinceRevision);
	}

	@Override
	public void close() {
		wrapped.close();
	}

	@Override
	public boolean equals(Object o) {
          if (this == o) {
            return true;
          }
          if (o == null || getClass() != o.getClass()) {
            return false;
          }
          FlushingCheckoutWrapper that = (FlushingCheckoutWrapper) o;
          // Wrappers compare by their wrapped checkout, matching hashCode below; a wrapper never
          // equals the bare checkout, because the classes differ.
          return Objects.equals(wrapped, that.wrapped);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(wrapped);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
