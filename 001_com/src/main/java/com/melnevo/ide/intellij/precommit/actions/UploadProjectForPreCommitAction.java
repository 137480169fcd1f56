/*
 * Uses every content entry file of the current project instead of the user's selection. It also
 * sets the failure flag to false, so entries that are not Melnevo resources do not stop
 * collection.
 */
package com.melnevo.ide.intellij.precommit.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.intellij.util.project.ProjectUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Action which uploads the content entries of the current project.
 */
public class UploadProjectForPreCommitAction extends UploadForPreCommitAction {

	@Override
	protected List<VirtualFile> getSelectedResources(@NotNull AnActionEvent e) {
		return ProjectUtils.getContentEntryFiles(e.getProject());
	}

	@Override
	protected boolean isFailOnNonMelnevoResource() {
		return false;
	}
}
