/*
 * Finds the file selected in the component that holds keyboard focus, reading it from that
 * component's IDE data context, and returns it only when the caller's predicate accepts the
 * component and the context belongs to the requested, undisposed project.
 */
package com.melnevo.ide.intellij.util;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.Optional;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SelectionUtils {

	/**
	 * Returns the currently selected {@link VirtualFile} for the given
	 * {@link Project} if the focused component is accepted by the given predicate, else {@link Optional#empty()} is returned.
	 */
	public static Optional<VirtualFile> getCurrentlySelectedFile(@NonNull Project project, Predicate<Component> componentContainedBySelection) {
		Component focusedComponent =
				KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// With no focus owner, or one the predicate rejects, the method returns empty before any
		// data context is built.
		if (focusedComponent == null || !componentContainedBySelection.test(focusedComponent)) {
			return Optional.empty();
		}

		DataContext dataContext = DataManager.getInstance().getDataContext(focusedComponent);
		Project contextProject = CommonDataKeys.PROJECT.getData(dataContext);
		// A missing or disposed context project returns empty before the equality check below.
		if (contextProject == null || contextProject.isDisposed()) {
			return Optional.empty();
		}
		if (!contextProject.equals(project)) {
			return Optional.empty();
		}
		VirtualFile selection = CommonDataKeys.VIRTUAL_FILE.getData(dataContext);
		// If the context holds no file, the result is also empty.
		return Optional.ofNullable(selection);
	}

}
