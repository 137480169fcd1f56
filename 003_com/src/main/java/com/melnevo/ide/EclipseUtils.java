package com.melnevo.ide;

import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.prefs.ServerDetailsDialog;
import java.net.URI;
import java.util.Objects;
import java.util.Set;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

/** Workbench helpers of the plug-in. */
public final class EclipseUtils {

	/** ID of the Melnevo property page of a project. */
	public static final String PROJECT_PROPERTY_PAGE_ID = "com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage";

	private EclipseUtils() {
	}

	/** Returns the active shell of the workbench display, or null if none is active. */
	public static @Nullable Shell getActiveShell() {
		return Display.getDefault().getActiveShell();
	}

	/** Opens the Melnevo property page of the given project. */
	public static void openMelnevoProjectPreferencePage(IProject project) {
		Objects.requireNonNull(project);
		PreferencesUtil.createPropertyDialogOn(getActiveShell(), project, PROJECT_PROPERTY_PAGE_ID,
				new String[] { PROJECT_PROPERTY_PAGE_ID }, null).open();
	}

	/**
	 * Opens the dialog for entering a new server and returns the server entered (named by its URL, enabled), or null
	 * if the dialog was cancelled. The title is the one the dialog for new servers always shows.
	 */
	public static @Nullable NamedServerDetails openServerDetailsDialog(String title) {
		Set<URI> existingServerUrls = EclipseServiceRegistry.getInstance().getService(IMelnevoServerManager.class)
				.getAllServerUrls();
		return ServerDetailsDialog.openForNewCredentials(getActiveShell(), existingServerUrls)
				.map(credentials -> new NamedServerDetails(credentials.getServerUrl().toString(),
						credentials.getServerUrl().toString(), credentials.getUsername(),
						credentials.getAccessKey().orElse(""), true, credentials.isTrustAllCertificates()))
				.orElse(null);
	}
}
