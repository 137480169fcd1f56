package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;

import java.net.MalformedURLException;
import java.net.URI;

/**
 * Opens the current {@link Finding} in the editor.
 */
public class OpenFindingInEditorAction extends SelectedItemActionBase<Finding> {

	public OpenFindingInEditorAction() {
		super(Finding.class);
	}

	@Override
	protected void performAction(Finding finding, AnActionEvent event) {
		URI resourceUri = finding.getLocalResource().toUri();
		VirtualFile virtualFile;
		try {
			virtualFile = VfsUtil.findFileByURL(resourceUri.toURL());
		} catch (MalformedURLException e) {
			// A path URI that cannot be turned into a URL is rethrown with the URI as the message.
			throw new IllegalStateException(resourceUri.toString(), e);
		}
		// A file unknown to the virtual file system makes the action do nothing.
		if (virtualFile == null) {
			return;
		}

		// Line numbers in IntelliJ start at zero, but at one in Melnevo.
		int line = Math.max(0, finding.getFirstLine() - 1);
		// A Melnevo line of 1 opens line index 0, and values below 1 clamp to 0. The column is
		// always 0, and true requests focus for the editor.
		new OpenFileDescriptor(event.getProject(), virtualFile, line, 0).navigateInEditor(
				event.getProject(),
				true
		);
	}

}
