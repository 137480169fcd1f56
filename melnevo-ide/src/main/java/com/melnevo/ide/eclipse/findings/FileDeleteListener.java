/*
 * Reacts to workspace resource changes by walking the event's delta with a ChangeDeltaVisitor.
 * When any files were removed, it schedules a pre-commit findings task for just those files
 * through the task executor from the Eclipse service registry. Added or changed files collected by
 * the same visitor are not used here. If the delta walk fails, the error is logged and the removed
 * files collected before the failure are still processed.
 */
package com.melnevo.ide.eclipse.findings;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.util.Set;

import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;

/**
 * {@link IResourceChangeListener} that detects when a relevant file has been deleted and then triggers re-query of the
 * findings list.
 */
public class FileDeleteListener implements IResourceChangeListener {

	private final ITaskExecutor taskExecutor;
	private final IServiceRegistry serviceRegistry = EclipseServiceRegistry.getInstance();

	/** Constructor */
	public FileDeleteListener() {
		// The executor is looked up once at construction, so the registry must already provide
		// ITaskExecutor when the listener is created.
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// special visitor that collects all changed resources.
		ChangeDeltaVisitor visitor = new ChangeDeltaVisitor();

		try {
			IResourceDelta delta = event.getDelta();
			// Without a delta the visitor stays empty, and no task is scheduled.
			if (delta != null) {
				delta.accept(visitor);
			}
		} catch (CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}

		Set<ResourceReference> resources = visitor.getRemovedResources();
		// An empty set means no file removals were seen, so no task is started.
		if (!resources.isEmpty()) {
			taskExecutor.execute(FetchFindingsTask.createPreCommitTask(serviceRegistry, resources, ENotificationCause.INDIRECT));
		}
	}
}
