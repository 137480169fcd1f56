/*
 * Listens for IntelliJ's save-all event and, when the pre-commit3 feature flag is on, queues one
 * pre-commit result fetch for files that are unsaved or selected in an editor. Both file lists go
 * through the same filter, which drops files outside the project or without a resource reference.
 * The two resulting sets are then merged without duplicates. The registry and executor are
 * resolved once, at construction, for the single project the watcher was given.
 */
package com.melnevo.ide.intellij.highlighting;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileDocumentManagerListener;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.precommit3.tasks.FetchPreCommit3ResultTask;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.project.ProjectUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DocumentWatcher implements FileDocumentManagerListener {
    private final Project project;
    private final IServiceRegistry serviceRegistry;
    private final ITaskExecutor taskExecutor;

    public DocumentWatcher(@NotNull Project project) {
        this.project = project;
        this.serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
        // The executor comes from the project-scoped registry, so tasks run in the context of this
        // watcher's project only.
        this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
    }

    /** Fetches pre-commit results for unsaved and selected files of the project before saving. */
    @Override
    public void beforeAllDocumentsSaving() {
        // The flag is read on every save, so turning it on or off takes effect without recreating
        // the watcher.
        if (!IntellijServiceRegistry.preCommit3Enabled()) {
            return;
        }

        // The union removes overlap: unsaved {A, B} and selected {B, C} give {A, B, C}, so B is
        // fetched once.
        Sets.SetView<ResourceReference> fetchResources = Sets.union(getUnsavedResources(), getSelectedResources());

        // A single task covers both sets, even when the union is empty.
        taskExecutor.execute(new FetchPreCommit3ResultTask(serviceRegistry, fetchResources,
                INotificationService.ECause.INDIRECT));
    }

    private Set<ResourceReference> getSelectedResources() {
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        return computeResourceReferences(Arrays.asList(fileEditorManager.getSelectedFiles()));
    }

    private Set<ResourceReference> getUnsavedResources() {
        FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
        Document[] documents = fileDocumentManager.getUnsavedDocuments();

        List<VirtualFile> virtualFiles =
                Arrays.stream(documents).map(fileDocumentManager::getFile).collect(Collectors.toList());

        return computeResourceReferences(virtualFiles);
    }

    /**
     * Project membership is checked before conversion, and the builder drops duplicate references,
     * so two files mapping to one resource count once.
     */
    private ImmutableSet<ResourceReference> computeResourceReferences(List<VirtualFile> virtualFiles) {
        ImmutableSet.Builder<ResourceReference> fetchResources = ImmutableSet.builder();
        for (VirtualFile file : virtualFiles) {
            if (!ProjectUtils.belongsToProject(file, project)) {
                continue;
            }

            // Files that cannot be mapped to a resource are skipped rather than stopping the whole
            // collection.
            ResourceReference resource = ResourceReferences.fromVirtualFile(file).orElse(null);
            if (resource == null) {
                continue;
            }
            fetchResources.add(resource);
        }

        return fetchResources.build();
    }
}
