/*
 * Wraps an ICheckout so that change detection sees unsaved editor edits. getChanges first saves
 * all unsaved documents, then queries the delegate, while the other methods forward directly.
 */
package com.melnevo.ide.intellij.vcs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Wrapper around {@link ICheckout} that flushes all {@link com.intellij.openapi.editor.Document} instances to disk
 * before executing {@link #getChanges(String)}.
 */
public class FlushingCheckoutWrapper implements ICheckout {

	private final ICheckout delegateCheckout;

	public FlushingCheckoutWrapper(ICheckout delegateCheckout) {
		this.delegateCheckout = delegateCheckout;
	}

	@Override
	public Optional<String> getPrimaryBranch() throws RepositoryException {
		return delegateCheckout.getPrimaryBranch();
	}

	@Override
	public List<String> getMostRecentRevisions(int limit) throws RepositoryException {
		return delegateCheckout.getMostRecentRevisions(limit);
	}

	@Override
	public ChangeSet getChanges(String sinceRevision) throws RepositoryException {
		// Runs the save on the IDE's event thread and blocks until it finishes, so the delegate
		// reads files that already contain edits held only in editor buffers; otherwise recent
		// typing would be missed.
		ApplicationManager.getApplication().invokeAndWait(() -> {
			FileDocumentManager.getInstance().saveAllDocuments();
		});
		return delegateCheckout.getChanges(sinceRevision);
	}

	@Override
	public void close() throws IOException {
		// The wrapper holds no resources of its own beyond the delegate.
		delegateCheckout.close();
	}
}
