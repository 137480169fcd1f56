package com.melnevo.ide.findings.view;

import com.melnevo.ide.EclipseUtils;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ServerDetailsJobBase;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.properties.AutoMapping;

import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Listener for buttons attempting to automatically map a resource. */
/* package */ final class AutoMappingButtonListener extends SelectionAdapter {

	/** The resource that we try to map. */
	private final IResource resource;

	/** Constructor. */
	/* package */ AutoMappingButtonListener(IResource resource) {
		this.resource = resource;
	}

	/** Tries to map the {@link #resource}. */
	@Override
	public void widgetSelected(SelectionEvent event) {
		// If the user enables the button this means she also enabled Melnevo, so let's enable it as well.
		PrefixMappingRegistry.getInstance(resource.getProject()).setMelnevoEnabled(true);

		// ADT resources are never auto-mapped. The user is sent to the preference page to
		// configure them by hand, and the view is refreshed for this resource.
		if (AdtUtils.isAdtResource(resource)) {
			EclipseUtils.openMelnevoProjectPreferencePage(resource.getProject());
			FindingsMarkerView.refreshView(resource);
		} else {
			// The Melnevo flag set above stays on even when the mapping below stops early for a
			// missing server or project.
			performAutoMapping(resource);
		}
	}

	private void performAutoMapping(IResource resource) {
		IProject eclipseProject = resource.getProject();
		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(eclipseProject);
		MelnevoConnectionDetails serverDetails = ServerDetailsJobBase.getServerDetails(registry.getMelnevoServer());
		// This is null when the project has no server set or the server is not configured. Mapping
		// needs both a server and a project, so it stops here and the user is sent to the preferences.
		if (serverDetails == null) {
			displayErrorAndOpenProjectPreferences(eclipseProject, "server");
			return;
		}
		if (registry.getMelnevoProject() == null) {
			displayErrorAndOpenProjectPreferences(eclipseProject, "project");
			return;
		}

		// Folders and projects leave the path null, so only files pass a path to the mapping.
		String path = null;
		if (resource instanceof IFile) {
			// files are mapped by their project-relative path
			path = resource.getProjectRelativePath().toString();
		}

		JobChangeAdapter persistAndRefreshAdapter = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// Only a successful job is persisted and refreshed. A failed or cancelled mapping
				// leaves the stored registry and the view as they were.
				if (event.getResult().isOK()) {
					registry.persist();
					FindingsMarkerView.refreshView(resource);
				}
			}
		};
		new AutoMapping(resource.getProject(), path, true)
				.tryAutoMapping(persistAndRefreshAdapter);
	}

	/** Displays an error and opens the project preference page. */
	public static void displayErrorAndOpenProjectPreferences(IProject project, String missingConfigurationOption) {
		// The option name goes into both texts, e.g. "server" gives the title "No Melnevo server
		// configured".
		MessageDialog.openError(EclipseUtils.getActiveShell(), "No Melnevo " + missingConfigurationOption + " configured",
				"There is no Melnevo " + missingConfigurationOption + " configured. Please configure the server manually.");
		EclipseUtils.openMelnevoProjectPreferencePage(project);
	}
}
