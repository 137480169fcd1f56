package com.melnevo.ide.eclipse.notification.services;

import com.melnevo.ide.commons.browser.services.IWebBrowserService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import java.net.URI;
import java.util.Objects;
import java.util.function.Consumer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;

/** Handlers for the links in notifications: each opens a preference page, a property page, a web page or a file. */
public final class SelectionHandlers {

	private static final Logger LOGGER = LogManager.getLogger(SelectionHandlers.class);

	private SelectionHandlers() {
	}

	/** Opens the preference page with the given ID. */
	public static Consumer<SelectionEvent> openingPreferences(String preferencePageId) {
		Objects.requireNonNull(preferencePageId);
		return event -> PreferencesUtil
				.createPreferenceDialogOn(Display.getCurrent().getActiveShell(), preferencePageId, null, null).open();
	}

	/** Opens the property page with the given ID for the project containing the resource. */
	public static Consumer<SelectionEvent> openingProjectProperties(ResourceReference resource, String propertyPageId) {
		Objects.requireNonNull(resource);
		Objects.requireNonNull(propertyPageId);
		return event -> ResourceReferences.toIResource(resource).map(IResource::getProject)
				.ifPresentOrElse(project -> PreferencesUtil.createPropertyDialogOn(Display.getCurrent().getActiveShell(),
						project, propertyPageId, new String[] { propertyPageId }, null).open(),
						() -> LOGGER.warn("{} lies in no workspace project", resource));
	}

	/** Opens the URI in the web browser. */
	public static Consumer<SelectionEvent> openingBrowser(URI uri) {
		Objects.requireNonNull(uri);
		return event -> EclipseServiceRegistry.getInstance().getService(IWebBrowserService.class).open(uri);
	}

	/** Opens the file in an editor of the active workbench page. */
	public static Consumer<SelectionEvent> openingEditor(ResourceReference file) {
		Objects.requireNonNull(file);
		return event -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			if (page == null) {
				return;
			}
			try {
				IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(file.toUri()));
			} catch (PartInitException e) {
				LOGGER.error("Cannot open {}", file, e);
			}
		};
	}
}
