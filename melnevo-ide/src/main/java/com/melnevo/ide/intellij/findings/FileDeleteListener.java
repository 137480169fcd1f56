package com.melnevo.ide.intellij.findings;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Listens for changes triggered on files and looks for deletions. This is not performed with delete listeners but by
 * looking for specific VFS events. See {@link AsyncFileListener}.
 */
public class FileDeleteListener implements AsyncFileListener {

	/**
	 * Logs the resources handed to each deletion task.
	 */
	private static final Logger LOGGER = LogManager.getLogger(FileDeleteListener.class);

	/**
	 * Events arriving within this window after the first deletion are merged into one task per
	 * project.
	 */
	private final static int COLLECTION_TIME_IN_MS = 100;

	private final ScheduledExecutorService scheduler;

	private final ListMultimap<Project, ResourceReference> collectedResources;

	private final AtomicBoolean taskScheduled;

	public FileDeleteListener() {
		// A single thread, so two batch tasks never run at the same time.
		this.scheduler = Executors.newScheduledThreadPool(1);
		this.collectedResources = ArrayListMultimap.create();
		this.taskScheduled = new AtomicBoolean(false);
	}

	@Override
	public @Nullable ChangeApplier prepareChange(@NonNull List<? extends VFileEvent> events) {
		// A set, so a file reported by several events in one batch, such as a rename and a move,
		// is handled once.
		Set<VirtualFile> deletedFiles = new HashSet<>();
		for (VFileEvent event : events) {
			// Throws if the platform cancels this preparation. Nothing has been collected yet,
			// because collecting starts only after the loop.
			ProgressManager.checkCanceled();

			if (event instanceof VFileMoveEvent moveEvent) {
				deletedFiles.addAll(determineDeletedFiles(moveEvent));
			} else if (event instanceof VFileDeleteEvent deleteEvent) {
				deletedFiles.addAll(determineDeletedFiles(deleteEvent));
			} else if (event instanceof VFilePropertyChangeEvent propertyChangeEvent) {
				deletedFiles.addAll(determineDeletedFiles(propertyChangeEvent));
			}
		}

		// Deleted files are collected for a short time and then handled together in one task.
		if (!deletedFiles.isEmpty()) {
			// Deletions are handled here, while the events are prepared, rather than in a change
			// applier.
			collectAndStartDeletionTask(deletedFiles);
		}
		// Null tells the platform there is nothing to apply after the change.
		return null;
	}

	/**
	 * Treats the moved file as deleted.
	 */
	private static Collection<VirtualFile> determineDeletedFiles(VFileMoveEvent event) {
		// The file still reports its old location at this point, because prepareChange runs before
		// the VFS applies the event.
		return Collections.singleton(event.getFile());
	}

	/**
	 * When you delete a folder with this we get an event for the folder and each child that is deleted (including
	 * children of children that get deleted transitively).
	 */
	private static Collection<VirtualFile> determineDeletedFiles(VFileDeleteEvent event) {
		return Collections.singleton(event.getFile());
	}

	/**
	 * Collects renamed files, which are treated as deleted under their old name.
	 */
	private static Collection<VirtualFile> determineDeletedFiles(VFilePropertyChangeEvent event) {
		// Only renames count. Other property changes leave the file's resource in place.
		if ("name".equals(event.getPropertyName())) {
			return Collections.singleton(event.getFile());
		}
		return Collections.emptyList();
	}

	/**
	 * Collects delete actions that have taken place and, after a short collection time, builds a delete task per
	 * project that can then be used to delete the findings that belong to those deleted resources.
	 */
	private void collectAndStartDeletionTask(Set<VirtualFile> deletedFiles) {
		synchronized (collectedResources) {
			collectedResources.putAll(inferDeleteResources(deletedFiles));
		}

		// Only the first caller in a window schedules the task. Later callers just add to the map,
		// which the pending task picks up.
		if (!taskScheduled.compareAndSet(false, true)) {
			return;
		}

		// The flag is reset under the same lock that guards putAll, so no added entry is left
		// unhandled. A caller that races past the reset may schedule an extra run, which then sees
		// an empty map and does nothing.
		scheduler.schedule(() -> {
			synchronized (collectedResources) {
				startDeletionTask(collectedResources);
				collectedResources.clear();
				taskScheduled.set(false);
			}
		}, COLLECTION_TIME_IN_MS, TimeUnit.MILLISECONDS);
	}

	private static void startDeletionTask(ListMultimap<Project, ResourceReference> resourcesPerProject) {
		// One deletion task per project, each run through that project's own service registry and
		// executor.
		resourcesPerProject.asMap().forEach((project, resources) -> {
			LOGGER.debug("Deleted resources: " + resources.toString());
			IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
			ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
			taskExecutor.execute(FetchFindingsTask.createDeletionTask(serviceRegistry, resources));
		});
	}

	/**
	 * Groups the resource references of the given files by the IntelliJ project responsible for them.
	 */
	private static ListMultimap<Project, ResourceReference> inferDeleteResources(Set<VirtualFile> files) {
		ListMultimap<Project, ResourceReference> referencesPerProject = ArrayListMultimap.create();

		for (VirtualFile file : files) {
			// Files whose projects all have automatic pre-commit analysis disabled are dropped.
			@Nullable Project project = pickResponsibleProject(file).orElse(null);
			if (project == null) {
				continue;
			}

			// Files that yield no resource reference are skipped.
			ResourceReferences.fromVirtualFile(file).ifPresent(deletedResource -> {
				referencesPerProject.put(project, deletedResource);
			});
		}

		return referencesPerProject;
	}

	private static Optional<Project> pickResponsibleProject(VirtualFile file) {
		if (file == null) {
			return Optional.empty();
		}

		// If several eligible projects contain the file, an arbitrary one is picked, so only that
		// project is told about the deletion.
		@Nullable Project project = ProjectLocator.getInstance().getProjectsForFile(file)
				.stream()
				.filter(p -> p.getService(UiPreferences.class).isAutomaticPreCommitAnalysisEnabled())
				.findAny()
				.orElse(null);

		if (project == null) {
			return Optional.empty();
		}
		return Optional.of(project);
	}
}
