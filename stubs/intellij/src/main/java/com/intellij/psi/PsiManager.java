/*
 * Stand-in for the IntelliJ Platform class com.intellij.psi.PsiManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Gives the parsed files of a project. */
public class PsiManager {

	private static final Map<Project, PsiManager> INSTANCES = new WeakHashMap<>();

	private final Project project;

	private PsiManager(Project project) {
		this.project = project;
	}

	/** The manager of a project. */
	public static synchronized @NotNull PsiManager getInstance(@NotNull Project project) {
		return INSTANCES.computeIfAbsent(Objects.requireNonNull(project), PsiManager::new);
	}

	/** The parsed file of a valid, non-folder file. */
	public @Nullable PsiFile findFile(@NotNull VirtualFile file) {
		if (!file.isValid() || file.isDirectory()) {
			return null;
		}
		return new PsiFile() {
			@Override
			public @NotNull Project getProject() {
				return project;
			}

			@Override
			public @NotNull VirtualFile getVirtualFile() {
				return file;
			}

			@Override
			public boolean isValid() {
				return file.isValid();
			}
		};
	}
}
