/*
 * Stand-in for the IntelliJ Platform class com.intellij.codeInsight.daemon.DaemonCodeAnalyzer, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

/** Runs the highlighting passes of a project; the stand-in records which files were restarted. */
public class DaemonCodeAnalyzer {

	private static final Map<Project, DaemonCodeAnalyzer> INSTANCES = new WeakHashMap<>();

	private final List<PsiFile> restarted = new ArrayList<>();

	/** The analyzer of a project. */
	public static synchronized @NotNull DaemonCodeAnalyzer getInstance(@NotNull Project project) {
		return INSTANCES.computeIfAbsent(Objects.requireNonNull(project), p -> new DaemonCodeAnalyzer());
	}

	/** Re-runs the highlighting of a file. */
	public synchronized void restart(@NotNull PsiFile file) {
		restarted.add(file);
	}

	/** The files restarted so far. */
	public synchronized List<PsiFile> getRestartedFiles() {
		return List.copyOf(restarted);
	}
}
