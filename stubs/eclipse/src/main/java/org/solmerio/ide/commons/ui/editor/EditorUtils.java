// Stand-in for the maker's UI library org.solmerio.ide.commons.ui.editor.EditorUtils: called members only.
// The callers' fetchFindingsForEditor(ITextEditor, ENotificationCause) is the project's own logic and lives in
// com.melnevo.ide.eclipse.findings.EditorFindingsFetcher instead.
package org.solmerio.ide.commons.ui.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

/** Editor helpers. */
public final class EditorUtils {

	private EditorUtils() {
	}

	/** The workspace file an editor input shows, or null. */
	public static IFile getEditorFile(IEditorInput input) {
		return input == null ? null : input.getAdapter(IFile.class);
	}

	/** The workspace file an editor shows, or null. */
	public static IFile getEditorFile(IEditorPart editor) {
		return editor == null ? null : getEditorFile(editor.getEditorInput());
	}
}
