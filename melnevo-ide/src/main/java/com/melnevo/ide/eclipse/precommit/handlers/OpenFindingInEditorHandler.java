package com.melnevo.ide.eclipse.precommit.handlers;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.precommit.FindingUpdate;

import javax.inject.Named;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/** Opens the file of the finding selected in the pre-commit results part in an editor, at the finding's line. */
public class OpenFindingInEditorHandler {

	/** Whether the selection is a finding whose file is in the workspace. */
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object selection) {
		return selection instanceof FindingUpdate update && findFile(update.getUpdatedFinding()) != null;
	}

	/** Opens the editor and selects the finding's first line. */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) FindingUpdate update)
			throws PartInitException, BadLocationException {
		Finding finding = update.getUpdatedFinding();
		IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				findFile(finding));
		if (editor instanceof ITextEditor textEditor && finding.getPrimaryLineRange().isSpecified()) {
			IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
			textEditor.selectAndReveal(document.getLineOffset(finding.getPrimaryLineRange().getFirstLine() - 1), 0);
		}
	}

	private static IFile findFile(Finding finding) {
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocationURI(finding.getLocalResource().toUri());
		return files.length == 0 ? null : files[0];
	}
}
