package com.melnevo.ide.prefs;

import com.melnevo.ide.client.NamedServerDetails;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.MelnevoConnectionRegistry;
import com.melnevo.ide.client.MelnevoServiceClientJobBase;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.eclipse.util.LegacyConversionUtils;
import com.melnevo.ide.findings.FindingsMarkerUtils;
import com.melnevo.ide.findings.view.FindingsMarkerView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.melnevo.ide.eclipse.findings.EditorFindingsFetcher;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Base preference page for Melnevo preferences. It loads the list of
 * available baselines for the Melnevo projects used in the workspace.
 */
public abstract class MelnevoPreferencePageBase extends PreferencePage implements IWorkbenchPreferencePage {

	/** Maps project names to baseline names. */
	private final Map<String, List<String>> baselinesByProjectNameMap = new HashMap<String, List<String>>();

	/**
	 * Returns the project names whose baselines have been loaded.
	 * 
	 * @see #noProjectsForBaselineLoadingFound()
	 */
	protected Set<String> getProjectNames() {
		// This is the live key set of a map that background jobs fill. It holds only projects
		// whose loaded baselines were non-null.
		return baselinesByProjectNameMap.keySet();
	}

	/**
	 * Returns the baseline names for the given project name. May return
	 * <code>null</code> if the project has no baselines loaded yet.
	 */
	protected List<String> getBaselineNames(String projectName) {
		// Also null for projects whose server returned no baselines.
		synchronized (baselinesByProjectNameMap) {
			return baselinesByProjectNameMap.get(projectName);
		}
	}

	@Override
	public void init(IWorkbench workbench) {
		// Loading starts before the page contents are created, and its results arrive later
		// through baselinesLoaded().
		collectUsedMelnevoProjectsWithBaselines();
	}

	@Override
	public boolean performOk() {

		// Markers are removed first, then the view is refreshed, and only then does the active
		// editor fetch findings again under the new settings.
		removeAllFindingMarkersFromWorkspace();
		refreshFindingsView();
		refreshFindingsForActiveEditor();
		return super.performOk();
	}

	/** Removes the Melnevo finding markers in all workspace projects. */
	private static void removeAllFindingMarkersFromWorkspace() {
		for (IProject project : getWorkspaceProjects()) {
			FindingsMarkerUtils.removeAllMarkers(project);
		}
	}

	/** Refreshes the Findings view. */
	private static void refreshFindingsView() {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		FindingsMarkerView view = (FindingsMarkerView) page
				.findView("com.melnevo.ide.findingsView");
		if (view != null) {
			view.refresh();
		}
	}

	/**
	 * If an editor is open, refresh the findings. In case encoding for the current
	 * project was removed, this ensures that findings are fetched correctly.
	 */
	private static void refreshFindingsForActiveEditor() {
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		// Findings are fetched only for text editors; other editor types are skipped.
		if (editor instanceof ITextEditor) {
			EditorFindingsFetcher.fetchFindingsForEditor((ITextEditor) editor, ENotificationCause.INDIRECT);
		}
	}

	/** Returns all projects found in the current workspace. */
	private static IProject[] getWorkspaceProjects() {
		return ResourcesPlugin.getWorkspace().getRoot().getProjects();
	}

	/**
	 * Loads all Melnevo projects that are currently used in one or multiple
	 * workspace projects. Those projects state which baselines are available.
	 */
	private void collectUsedMelnevoProjectsWithBaselines() {
		IProject[] projects = getWorkspaceProjects();
		// Several workspace projects can map to the same Melnevo project, and this set keeps
		// each name to a single job.
		Set<String> loadedProjects = new HashSet<String>();
		boolean hadProjectsForBaselineLoading = false;

		// only load baselines for each Melnevo project once and only once
		for (IProject project : projects) {
			if (!project.isAccessible()) {
				// there is no point in loading projects that are not accessible
				continue;
			}

			PrefixMappingRegistry mappingRegistry = PrefixMappingRegistry.getInstance(project);
			String projectName = mappingRegistry.getMelnevoProject();
			// The first accessible project with a given name decides which server is used. If that
			// server is null, later projects with the same name are not tried.
			if (loadedProjects.contains(projectName)) {
				continue;
			}
			loadedProjects.add(projectName);

			NamedServerDetails serverDetails = MelnevoConnectionRegistry.getInstance()
					.getServer(mappingRegistry.getMelnevoServer());
			// Once any job has been scheduled, the flag stays true.
			hadProjectsForBaselineLoading |= loadBaselinesForProject(projectName, serverDetails);
		}

		if (!hadProjectsForBaselineLoading) {
			// Runs later on the UI thread, after init() has returned and the subclass contents can
			// exist.
			Display.getDefault().asyncExec(this::noProjectsForBaselineLoadingFound);
		}
	}

	/**
	 * Loads the baselines for the given Melnevo project asynchronously and stores
	 * them internally. Calls {@link #baselinesLoaded(String)} once baselines have
	 * been retrieved.
	 * 
	 * @return <code>true</code> if loading the baselines was scheduled and
	 *         <code>false</code> if the project will not be loaded, because the
	 *         server is <code>null</code>.
	 */
	private boolean loadBaselinesForProject(String projectName, NamedServerDetails serverDetails) {
		if (serverDetails == null) {
			return false;
		}

		Job job = new BaselineLoaderJob(serverDetails, projectName);
		// Interactive priority, because the page is waiting on the result.
		job.setPriority(Job.INTERACTIVE);
		job.schedule();

		return true;
	}

	/**
	 * Called when all baselines from a Melnevo project have been loaded and
	 * {@link #getBaselineNames(String)} can be called. Still, there may be more
	 * baseline loading jobs being executed.
	 * 
	 * @see #noProjectsForBaselineLoadingFound()
	 */
	protected abstract void baselinesLoaded(String projectName);

	/**
	 * Called when {@link #loadBaselinesForProject(String, NamedServerDetails)}
	 * scheduled no loading and there are not projects for which baselines are
	 * being loaded. This method is only guaranteed to be executed if there are no
	 * projects in the current workspace or if their server is not set. In contrast,
	 * if you open this page when baselines are being loaded or were loaded for at
	 * least one project, this method may not be called.
	 * 
	 * This base implementation does nothing and exists only to be overridden by
	 * subclasses.
	 */
	protected void noProjectsForBaselineLoadingFound() {
		// Do nothing
	}

	/**
	 * Job to load baselines for a Melnevo project.
	 */
	private class BaselineLoaderJob extends MelnevoServiceClientJobBase {

		private BaselineLoaderJob(NamedServerDetails serverDetails, String projectName) {
			super("Loading baselines for: " + projectName, projectName, serverDetails);
		}

		@Override
		protected IStatus doRun(IProgressMonitor monitor) throws NetworkExceptionBase {
			monitor.subTask("Loading baselines...");

			List<String> baselines = connectorService.getBaselines(LegacyConversionUtils.toCommonsNamedServerDetails(serverDetails), projectId);

			if (baselines != null) {
				// Jobs for different projects run on separate threads and may write to the map at
				// the same time.
				synchronized (baselinesByProjectNameMap) {
					// The key is projectId's string form, which is the same string later passed to
					// baselinesLoaded().
					baselinesByProjectNameMap.put(projectId.toString(), baselines);
				}
			}

			// Posted even when baselines were null, so getBaselineNames() may then return null for
			// this name.
			Display.getDefault().asyncExec(() -> baselinesLoaded(projectId.toString()));

			return Status.OK_STATUS;
		}
	}
}
