package com.melnevo.ide.intellij.findings.utils;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.util.fileeditor.LazyOpenFileDescriptor;

import java.util.Optional;

/**
 * Helpers that translate findings into IntelliJ editor navigation.
 */
public class IntelliJIdeFindingsUtils {

	/**
	 * Returns a {@link Navigatable} that opens a finding in the editor
	 * (e.g. jumps to the correct line).
	 */
	public static Optional<Navigatable> createOpenFindingInEditorNavigatable(Project project,
			IdeFinding finding) {
		VirtualFile file = ResourceReferences.toVirtualFile(finding.getLocalResource()).orElse(null);
		// Empty when the finding's local resource has no virtual file.
		if (file == null) {
			return Optional.empty();
		}
		return Optional.of(new LazyOpenFileDescriptor(project, file, getJumpLine(finding)));
	}

	/**
	 * Returns the line to which a finding can jump to.
	 */
	public static int getJumpLine(IdeFinding finding) {
		IdeLineRange jumpLineRange = finding.getJumpLineRange();
		if (jumpLineRange.isSpecified()) {
			// IntelliJ starts at line 0, not 1
			return jumpLineRange.getFirstLine() - 1;
		}
		// An unspecified range jumps to the top of the file.
		return 0;
	}
}
