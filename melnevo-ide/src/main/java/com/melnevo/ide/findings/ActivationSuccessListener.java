/*
 * Reacts to a successful ABAP activation by finding the first activated object whose workspace
 * file is open in the active editor and starting a findings fetch for that file. Each object
 * reference is mapped to a workspace file through the ADT URI mapping service; if that file is an
 * ADT properties file, the retrieval service swaps in its source file. The fetch runs as a task on
 * the shared task executor, with the pre-commit flag taken from the UI preferences.
 */
package com.melnevo.ide.findings;

import com.google.common.base.Objects;
import com.sap.adt.activation.ui.IActivationSuccessListener;
import com.sap.adt.tools.abapsource.sourcefileretrieval.AdtSourceFileRetrievalServiceFactory;
import com.sap.adt.tools.abapsource.sourcefileretrieval.IAdtSourceFileRetrievalService;
import com.sap.adt.tools.core.IAdtObjectReference;
import com.sap.adt.tools.core.urimapping.AdtUriMappingServiceFactory;
import com.sap.adt.tools.core.urimapping.IAdtUriMappingService;
import com.sap.adt.tools.core.urimapping.UriMappingContext;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.ide.commons.ui.editor.EditorUtils;
import org.solmerio.ide.commons.ui.ui.WorkbenchUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Listens to successful activations of ABAP source files and fetches findings for the activated file that is open in
 * the active editor.
 */
public class ActivationSuccessListener implements IActivationSuccessListener {

	/**
	 * Matched with startsWith against the file extension, so any extension beginning with these
	 * letters counts as a properties file.
	 */
	private static final String PROPERTIES_FILE_EXTENSION_PREFIX = "ap";

	private final IAdtUriMappingService uriMappingService;

	private final IAdtSourceFileRetrievalService fileRetrievalService;

	public ActivationSuccessListener() {
		uriMappingService = AdtUriMappingServiceFactory.createUriMappingService();
		fileRetrievalService = AdtSourceFileRetrievalServiceFactory.createSourceFileRetrievalService();
	}

	@Override
	public void onActivationSuccess(List<IAdtObjectReference> activatedAbapObjectReferences, IProject activatedProject) {
		// One mapping context for the activated project is reused for every reference in the
		// batch.
		UriMappingContext uriMappingContext = new UriMappingContext(activatedProject);
		Set<IFile> updatedFiles = new HashSet<>();

		for (IAdtObjectReference reference : activatedAbapObjectReferences) {
			IFile file = getSourceFile(reference, uriMappingContext);

			// The set skips files already checked, since several references such as a properties
			// file and its source can map to the same file.
			if (file != null && updatedFiles.add(file) && isOpenInActiveEditor(file)) {
				fetchFindings(file);
				// Returns after the first match, so one activation triggers at most one fetch.
				return;
			}
		}
	}

	private void fetchFindings(IFile file) {
		ResourceReference resource = ResourceReferences.fromIResource(file).orElse(null);
		// Files that cannot be turned into a ResourceReference are silently skipped.
		if (resource == null) {
			return;
		}
		boolean usePreCommit = IUiPreferences.getInstance().isAutomaticPreCommitAnalysisEnabled();
		IServiceRegistry serviceRegistry = EclipseServiceRegistry.getInstance();
		serviceRegistry.getService(ITaskExecutor.class).execute(
				FetchFindingsTask.createFetchTask(serviceRegistry, ENotificationCause.INDIRECT,
						Collections.singleton(resource), usePreCommit));
	}

	/**
	 * The activated reference is not necessarily a source file, but may be a properties file. In this case, we need
	 * to use {@link #fileRetrievalService} to get the source file.
	 */
	private IFile getSourceFile(IAdtObjectReference reference, UriMappingContext uriMappingContext) {
		// The cast is unchecked against null; a null result passes through isAdtPropertiesFile as
		// false and is returned as null.
		IFile file = (IFile) uriMappingService.getPlatformResource(uriMappingContext, reference.getUri());
		if (isAdtPropertiesFile(file)) {
			file = fileRetrievalService.getSourceFile(file);
		}
		return file;
	}

	private static boolean isAdtPropertiesFile(IFile file) {
		// file extensions of ADT properties files start with 'ap'
		return file != null && file.getFileExtension() != null
				&& file.getFileExtension().startsWith(PROPERTIES_FILE_EXTENSION_PREFIX);
	}

	private static boolean isOpenInActiveEditor(IFile activatedFile) {
		IWorkbenchPage activePage = WorkbenchUtils.getActiveWorkbenchPage();
		if (activePage == null) {
			return false;
		}
		IEditorPart openEditor = activePage.getActiveEditor();
		if (openEditor == null) {
			return false;
		}
		IFile openFile = EditorUtils.getEditorFile(openEditor.getEditorInput());
		// The Guava null-safe comparison treats an editor without a workspace file as not
		// matching, since the activated file is never null here.
		return Objects.equal(activatedFile, openFile);
	}

}
