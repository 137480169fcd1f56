package com.melnevo.ide.findings;

import com.melnevo.ide.commons.notification.ENotificationCause;

import org.solmerio.ide.commons.ui.PartListenerBase;
import com.melnevo.ide.eclipse.findings.EditorFindingsFetcher;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.texteditor.ITextEditor;

/** Listener for finding fetching in the open editors */
public class EditorPartListener extends PartListenerBase {

	/** {@inheritDoc} */
	@Override
	// This fetches findings when an editor has been opened.
	public void partOpened(IWorkbenchPartReference partReference) {
		ITextEditor editor = getEditor(partReference);
		EditorFindingsFetcher.fetchFindingsForEditor(editor, ENotificationCause.INDIRECT);
	}

	private static ITextEditor getEditor(IWorkbenchPartReference partReference) {
		// Passing false avoids restoring a part that is not yet created. Such parts, and non-text
		// editors, yield null.
		IWorkbenchPart part = partReference.getPart(false);
		return part instanceof ITextEditor ? (ITextEditor) part : null;
	}
}
