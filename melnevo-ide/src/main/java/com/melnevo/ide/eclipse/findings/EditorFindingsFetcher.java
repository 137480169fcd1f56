package com.melnevo.ide.eclipse.findings;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import java.util.Objects;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.ui.texteditor.ITextEditor;
import org.solmerio.ide.commons.ui.editor.EditorUtils;

/** Fetches the findings of the file open in a text editor. */
public final class EditorFindingsFetcher {

	private EditorFindingsFetcher() {
	}

	/**
	 * Starts fetching the findings of the workspace file shown in the editor (with a pre-commit analysis if that is
	 * enabled). Does nothing for a null editor or an editor not showing a workspace file.
	 */
	public static void fetchFindingsForEditor(@Nullable ITextEditor editor, ENotificationCause cause) {
		Objects.requireNonNull(cause);
		if (editor == null) {
			return;
		}
		ResourceReferences.fromIResource(EditorUtils.getEditorFile(editor.getEditorInput())).ifPresent(file -> {
			IServiceRegistry serviceRegistry = EclipseServiceRegistry.getInstance();
			serviceRegistry.getService(ITaskExecutor.class).execute(FetchFindingsTask.createFetchTask(serviceRegistry,
					cause, ImmutableSet.of(file), IUiPreferences.getInstance().isAutomaticPreCommitAnalysisEnabled()));
		});
	}
}
