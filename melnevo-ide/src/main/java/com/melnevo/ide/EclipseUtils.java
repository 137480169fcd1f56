package com.melnevo.ide;

import java.util.Objects;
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
}
