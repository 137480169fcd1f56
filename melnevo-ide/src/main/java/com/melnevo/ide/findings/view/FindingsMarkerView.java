package com.melnevo.ide.findings.view;

import com.melnevo.ide.EclipseUtils;
import com.melnevo.ide.client.EMelnevoGlobalServerStatus;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.findings.tasks.MelnevoSapSyncTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.util.viewers.AdaptableUtils;
import com.melnevo.ide.eclipse.util.viewers.SelectionUtils;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.solmerio.ide.commons.ui.editor.EditorUtils;
import org.solmerio.ide.commons.ui.ui.WorkbenchUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.markers.MarkerItem;
import org.eclipse.ui.views.markers.MarkerSupportView;

/**
 * The marker view which is used to display markers for findings of the resource
 * which is currently open in the editor.
 * <p>
 * This view can be in two modes: the normal mode which shows the markers. It is
 * also capable of switching to an error mode to display an error message with
 * an optional action button. This is e.g. used to notify the user if the
 * current resource does not exist in Melnevo.
 */
public class FindingsMarkerView extends MarkerSupportView
		implements ISelectionListener, IServerStateChangeListener, IFindingsListener {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The stack layout looped into the UI rendering. */
	private StackLayout stackLayout;

	/** The parent composite where the stack layout is being set. */
	private Composite parentComposite;

	/** Composite wrapping the markers view. */
	private Composite markerComposite;

	/** Composite wrapping the info message view if an error is displayed. */
	private Composite errorComposite;

	/** The markers selected in the last tree selection of the view. */
	private List<IMarker> selectedMarkers = new ArrayList<>();

	/** Whether the view is currently in error mode. */
	private boolean isErrorMessageDisplayed;

	/** The error message label in the UI. */
	private Label messageLabel;

	/**
	 * The button beneath the error message to perform some action relevant for
	 * resolving the error. Is invisible if no relevant action can be performed.
	 */
	private Button errorButton;

	/** The current listener on the error button. */
	private SelectionListener errorButtonListener;

	/** Label for displaying info messages. */
	private Label infoLabel;

	/** The resource that is currently selected in the editor or package explorer. */
	private IResource currentResource = null;

	/** The resource reference of {@link #currentResource}. */
	private ResourceReference currentResourceReference = null;

	/** The project where the current resource is located in. */
	private IProject currentProject = null;

	/** The {@link ITaskExecutor} used to run the findings tasks. */
	private ITaskExecutor taskExecutor = null;

	/** Registry used to get services. */
	private IServiceRegistry serviceRegistry = null;

	/** Constructor. */
	public FindingsMarkerView() {
		// This ID selects the marker content generator that supplies this view's markers to
		// MarkerSupportView.
		super("com.melnevo.ide.findingsMarkerContentGenerator");
	}

	/** Initializes the view. */
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);

		// This listens to selections across the whole workbench window. It and the two listeners
		// below are each removed again in dispose().
		site.getWorkbenchWindow().getSelectionService().addSelectionListener(this);

		serviceRegistry = EclipseServiceRegistry.getInstance();
		serviceRegistry.getService(IServerStateBroadcastService.class).addListener(this);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		serviceRegistry.getService(IFindingFetchStateService.class).addListener(this);
	}

	/**
	 * Updates the marker view relative to the currently selected resource in the
	 * editor or package explorer.
	 * <p>
	 * The view is only refreshed if the selected resource or project changed.
	 */
	@Override
	public void selectionChanged(IWorkbenchPart sourcePart, ISelection selection) {
		// This runs before the self-check so clicks in this view's own tree still update the
		// selected markers. Those clicks never change the current resource.
		handleSelectedMarkers(selection);

		if (sourcePart == this) {
			return;
		}

		IResource resource;
		IProject project;

		// When an editor is active, its file wins over the selection, so selecting in other parts
		// follows the open editor.
		if (isEditorSelected()) {
			resource = EditorUtils.getEditorFile((IEditorPart) WorkbenchUtils.getActiveWorkbenchPart());
			project = AdaptableUtils.getMatchingAdapter(resource, IProject.class, true).orElse(null);
		} else {
			IAdaptable adaptableFromSelection = SelectionUtils.getSingleElement(selection)
					.filter(IAdaptable.class::isInstance).map(IAdaptable.class::cast).orElse(null);
			resource = AdaptableUtils.getMatchingAdapter(adaptableFromSelection, IResource.class, false).orElse(null);
			project = AdaptableUtils.getMatchingAdapter(adaptableFromSelection, IProject.class, true).orElse(null);
		}

		boolean shouldRefresh = false;

		// A null resource keeps the previous one, so selecting a non-resource element does not
		// clear the view. Only a real change triggers a refresh.
		if (resource != null && !resource.equals(currentResource)) {
			currentResource = resource;
			currentResourceReference = ResourceReferences.fromIResource(resource).orElse(null);
			shouldRefresh = true;
		}

		// This works like the resource check above. A null or unchanged project leaves
		// currentProject as it is.
		if (project != null && !project.equals(currentProject)) {
			currentProject = project;
			shouldRefresh = true;
		}

		if (shouldRefresh) {
			refresh();
		}
	}

	/** Checks whether an editor is currently selected. */
	private static boolean isEditorSelected() {
		IWorkbenchPart activePart = WorkbenchUtils.getActiveWorkbenchPart();
		return activePart instanceof IEditorPart;
	}

	/** Calls {@link #refresh(boolean)} with {@code false}. */
	public void refresh() {
		refresh(false);
	}

	/** Calls {@link #refresh(boolean)} with {@code true}. */
	public void forceRefresh() {
		refresh(true);
	}

	/**
	 * Refreshes the currently shown content and triggers fetching new findings from
	 * Melnevo if {@code forceFetch} is {@code true}.
	 */
	private void refresh(boolean forceFetch) {
		// The order sets priority: closed project, then disabled project, then no resource. A
		// closed project is caught before its Melnevo flag is read. A null project passes both
		// project checks.
		if (isProjectClosed(currentProject)) {
			handleClosedProject();
		} else if (isProjectDisabled(currentProject)) {
			handleDisabledProject(currentProject);
		} else if (currentResource == null) {
			handleNonResource();
		} else {
			handleResource(currentResource, forceFetch);
		}
	}

	/** {@link IProject#isAccessible} returns {@code true} if the project is open. */
	private static boolean isProjectClosed(IProject project) {
		// A null project counts as not closed.
		if (project != null && !project.isAccessible()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the given {@code project} has no Melnevo integration, i.e., for an ABAP project the
	 * {@link PrefixMappingRegistry#isMelnevoEnabled()} flag returns {@code false}, for any other no
	 * {@code .melnevo.toml} applies to it.
	 */
	private boolean isProjectDisabled(IProject project) {
		if (AdtUtils.isAdtProject(project)) {
			return !PrefixMappingRegistry.getInstance(project).isMelnevoEnabled();
		}
		if (project != null && ResourceReferences.fromIResource(project)
				.map(serviceRegistry.getService(IResourceMappingService.class)::findPotentialMappingRoots)
				.map(Set::isEmpty).orElse(true)) {
			return true;
		}
		return false;
	}

	/** Displays a message indicating that the project of the current resource is closed. */
	private static void handleClosedProject() {
		setErrorMessage("Project is closed. Open it to see findings.");
	}

	/**
	 * Removes the markers of the {@code project} and displays a message indicating
	 * that Melnevo is disabled for it.
	 */
	private void handleDisabledProject(IProject project) {
		// Markers of the whole project are removed, so no stale findings stay visible while
		// Melnevo is disabled.
		FindingsMarkerUtils.removeAllMarkers(project);
		// The button's listener turns the project's Melnevo flag on before it maps or opens
		// preferences.
		showErrorMessageWithButton("Melnevo is disabled for this project.", "Enable Melnevo for this project",
				getAutoMappingButtonListener(project));
	}

	/** Displays a message indicating that the current resource is not shown by this view. */
	private static void handleNonResource() {
		setErrorMessage("There are no findings for this resource.");
	}

	/** Handle the passed resource if an editor file is currently open and shown by this view. */
	private void handleResource(IResource resource, boolean forceFetch) {
		ResourceReference resourceReference = ResourceReferences.fromIResource(resource).orElse(null);
		// Resources with no reference are skipped quietly. No fetch is started and the shown
		// content is not changed.
		if (resourceReference == null) {
			return;
		}

		boolean usePreCommit = IUiPreferences.getInstance().isAutomaticPreCommitAnalysisEnabled();
		if (forceFetch) {
			// Only a forced refresh of an ADT resource starts a SAP sync. A non-forced refresh
			// always does a regular fetch, even for ADT resources.
			if (AdtUtils.isAdtResource(resource)) {
				// SAP resources are synced with Melnevo
				taskExecutor.execute(new MelnevoSapSyncTask(serviceRegistry, resourceReference,
						PrefixMappingRegistry.getInstance(currentProject).getMelnevoSapSyncTimeout()));
			} else {
				// fetches the findings explicitly
				taskExecutor.execute(FetchFindingsTask.createForceFetchTask(serviceRegistry, ENotificationCause.DIRECT,
						Collections.singleton(resourceReference), usePreCommit));
			}
		} else {
			// regular fetch of the findings
			taskExecutor.execute(FetchFindingsTask.createFetchTask(serviceRegistry, ENotificationCause.INDIRECT,
					Collections.singleton(resourceReference), usePreCommit));
		}
	}

	/**
	 * Updates the marker view relative to the currently selected markers.
	 * 
	 * @param selection
	 *            The current Viewer selection properties
	 */
	private void handleSelectedMarkers(ISelection selection) {
		// Other selection types leave selectedMarkers as it is. A tree selection always replaces
		// it, with an empty list if no MarkerItem is selected.
		if (selection instanceof TreeSelection) {
			TreeSelection treeSelection = (TreeSelection) selection;
			List<IMarker> markers = new ArrayList<>();
			for (TreePath path : treeSelection.getPaths()) {
				// Only the first segment of each path is checked, so markers deeper in a tree path
				// are not collected.
				Object first = path.getFirstSegment();
				if (first instanceof MarkerItem) {
					MarkerItem item = (MarkerItem) first;
					markers.add(item.getMarker());
				}
			}

			selectedMarkers = markers;
		}
	}

	/**
	 * This method is used to get the selected markers from the internal view, in
	 * order to find and mark them.
	 */
	public List<IMarker> getSelectedMarkersFromView() {
		// This returns the stored list itself, not a copy. Each tree selection swaps in a new
		// list.
		return selectedMarkers;
	}

	/** Disposes the selection listener for this view. */
	@Override
	public void dispose() {
		// This undoes the three registrations from init() before the superclass disposes the view.
		serviceRegistry.getService(IServerStateBroadcastService.class).removeListener(this);
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(this);
		serviceRegistry.getService(IFindingFetchStateService.class).removeListener(this);
		super.dispose();
	}

	/** Updates the UI if a server status has changed. */
	@Override
	public void stateChanged(URI serverUrl, EMelnevoServerState state) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// Status changes may come from any thread. The message update touches widgets, so it is
		// queued on the display thread.
		workbench.getDisplay().asyncExec(() -> {
			if (parentComposite != null && !parentComposite.isDisposed()) {
				updateDisplayedMessage();
			}
		});
	}

	/** Decides which message to show if the Melnevo server status has changed. */
	public void updateDisplayedMessage() {
		// Error mode has priority. Server status messages never replace a shown error.
		if (!isErrorMessageDisplayed) {
			IMelnevoServerManager serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
			EMelnevoGlobalServerStatus status = EMelnevoGlobalServerStatus.of(serverManager,
					serviceRegistry.getService(IServerStateBroadcastService.class));
			if (serverManager.getAllServerUrls().isEmpty()) {
				showMessage("Currently no servers are configured!");
			} else if (status == EMelnevoGlobalServerStatus.DISABLED) {
				showMessage("Currently no servers are enabled!");
			} else if (status == EMelnevoGlobalServerStatus.UNREACHABLE) {
				showMessage("No server is reachable!");
			} else {
				hideMessage();
			}
		}
	}

	/** Disables displaying the error message and shows the normal view. */
	private void hideErrorMessage() {
		if (isErrorMessageDisplayed) {
			isErrorMessageDisplayed = false;
			// Clearing the flag first lets the status check run. The view may then show a status
			// message instead of the markers.
			updateDisplayedMessage();
		}
	}

	/**
	 * Displays an error message and a button which triggers a particular action to
	 * fix the reason of the error which occurred.
	 */
	private void showErrorMessageWithButton(String errorMessage, String buttonText, SelectionListener listener) {
		// The flag is set before showing, so later status updates do not overwrite this error.
		isErrorMessageDisplayed = true;
		showMessage(errorMessage, buttonText, listener);
	}

	/**
	 * Displays an error message without a button, under the assumption that no
	 * further action can be made to fix the error.
	 */
	public static void setErrorMessage(String errorMessage) {
		// This runs later on the UI thread and does nothing if the view is not open in the active
		// page. A null button text hides the button.
		changeView(view -> view.showErrorMessageWithButton(errorMessage, null, null));
	}

	/** Displays the given message. */
	private void showMessage(String errorMessage) {
		showMessage(errorMessage, null, null);
	}

	/** Displays the message with a button and listener attached to it. */
	private void showMessage(String errorMessage, String buttonText, SelectionListener listener) {
		messageLabel.setText(errorMessage);
		if (buttonText != null) {
			errorButton.setText(buttonText);
			// The old listener is removed so a click cannot also run the action of an earlier
			// message. The listener is only swapped when a button text is given.
			if (errorButtonListener != null) {
				errorButton.removeSelectionListener(errorButtonListener);
			}
			errorButtonListener = listener;
			errorButton.addSelectionListener(errorButtonListener);
			errorButton.pack();
		}
		stackLayout.topControl = errorComposite;
		parentComposite.pack();
		parentComposite.layout();
		errorButton.setVisible(buttonText != null);
		// layout(true, true) flushes the cached sizes of all descendants, so the new label text
		// and the button visibility are measured again.
		parentComposite.layout(true, true);
	}

	/** Hides the info message view and shows the markers. */
	private void hideMessage() {
		// stackLayout is null until createPartControl() has run.
		if (stackLayout == null) {
			// not yet initialized
			return;
		}
		stackLayout.topControl = markerComposite;
		parentComposite.pack();
		parentComposite.layout();
	}

	/**
	 * Creates the marker view with the message view on top which can be shown in an
	 * error case, e.g., if no project is opened.
	 */
	@Override
	public void createPartControl(Composite parent) {
		this.parentComposite = parent;
		stackLayout = new StackLayout();
		parent.setLayout(stackLayout);

		GridLayout markerLayout = new GridLayout(1, true);
		markerComposite = new Composite(parent, SWT.NONE);
		markerComposite.setLayout(markerLayout);

		infoLabel = new Label(markerComposite, SWT.NONE);
		infoLabel.setToolTipText(
				"The current branch shown may differ from the actual branch in Eclipse if it does not exist in Melnevo.");

		// the marker support view gets its own parent composite below the info label
		Composite markerDetailsView = new Composite(markerComposite, SWT.NONE);
		// The superclass builds its marker tree inside this composite. It grabs all remaining
		// space below the info label.
		super.createPartControl(markerDetailsView);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(markerDetailsView);
		markerComposite.layout();
		markerComposite.pack();
		// This needs stackLayout and markerComposite to exist already. It must run before
		// updateDisplayedMessage(), which writes to messageLabel and errorButton.
		createMessageView(parent);
		updateDisplayedMessage();
	}

	/** Creates the message view with its label and action button. */
	private void createMessageView(Composite parent) {
		stackLayout.topControl = markerComposite;
		GridLayout messageLayout = new GridLayout();
		errorComposite = new Composite(parent, SWT.NONE);
		errorComposite.setLayout(messageLayout);
		errorComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		messageLabel = new Label(errorComposite, SWT.CENTER);
		messageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		errorButton = new Button(errorComposite, SWT.PUSH);
		errorButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
	}

	/**
	 * Handles the findings fetch success callback. Replaces the markers of the
	 * affected files if the fetched resource is relevant for the
	 * {@link #currentResourceReference current resource}.
	 */
	@Override
	public void onFindingsFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess fetchResult) {
		// Fetch results for other resources are ignored. When a folder is selected, results for
		// anything at or below it are accepted.
		if (isNotRelevantForCurrentlySelectedResource(fetchResource)) {
			return;
		}

		removeErrorMessage();

		// One location URI can map to several workspace files, or to none, which gives an empty
		// array. Every mapped file gets its markers replaced.
		IFile[] affectedFiles = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(fetchResource.toUri());
		for (IFile file : affectedFiles) {
			// Old markers are removed first so repeated fetches do not duplicate markers.
			FindingsMarkerUtils.removeAllMarkers(file);
			try {
				FindingsMarkerUtils.createMarkers(fetchResult.getFindings(), file);
			} catch (CoreException e) {
				LOGGER.error("Could not create the finding markers of " + file, e);
			}
		}
	}

	/** Handles the failed fetch callback by removing the markers of the affected files. */
	@Override
	public void onFindingsFetchFailed(ResourceReference resource, FindingsFetchFailure fetchResult) {
		if (isNotRelevantForCurrentlySelectedResource(resource)) {
			return;
		}

		IFile[] affectedFiles = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(resource.toUri());
		for (IFile file : affectedFiles) {
			FindingsMarkerUtils.removeAllMarkers(file);
		}
	}

	/** Checks whether the response contains the currently relevant resource. */
	private boolean isNotRelevantForCurrentlySelectedResource(ResourceReference resource) {
		// With no current reference, every callback is ignored.
		if (currentResourceReference == null) {
			return true;
		}

		if (currentResourceReference.isFolder()) {
			// handles the folder and all the files below
			return !isBelowOrEqual(resource, currentResourceReference);
		}

		// only handles equality for files
		return !currentResourceReference.equals(resource);
	}

	/** Checks whether the response is below the requested resource. */
	private static boolean isBelowOrEqual(@Nullable ResourceReference possibleChild, ResourceReference possibleParent) {
		// A null child is never at or below the parent.
		if (possibleChild != null && possibleChild.isAtOrBelow(possibleParent)) {
			return true;
		}
		return false;
	}

	/** Returns the {@link FindingsMarkerView} instance from the page. */
	private static Optional<FindingsMarkerView> getView(IWorkbench workbench) {
		Objects.requireNonNull(workbench);
		// The active window is null when there is no active window or when this is called off the
		// UI thread. changeView() runs it on the UI thread.
		if (workbench.getActiveWorkbenchWindow() == null) {
			// no active workbench window
			return Optional.empty();
		}
		// findView() gives null when the view is not open in the active page, which becomes an
		// empty Optional.
		return Optional.ofNullable((FindingsMarkerView) workbench.getActiveWorkbenchWindow().getActivePage()
				.findView("com.melnevo.ide.findingsView"));
	}

	/** Hook that applies changes on the UI thread on the findings marker view. */
	public static void changeView(Consumer<? super FindingsMarkerView> function) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// Every static entry point goes through here. It runs asynchronously on the UI thread and
		// is a no-op while the view is not open.
		workbench.getDisplay().asyncExec(() -> getView(workbench).ifPresent(function));
	}

	/** Removes the error message being displayed in the marker view. */
	public static void removeErrorMessage() {
		LOGGER.traceEntry();
		changeView(FindingsMarkerView::hideErrorMessage);
		LOGGER.traceExit();
	}

	/**
	 * Displays an error message with a button enabling the server and project
	 * mapping automatically.
	 */
	public static void displayNoMatchingFound(String errorMessage, IResource resource) {
		// The message is shown later on the UI thread. The marker removal below runs at once on
		// the calling thread.
		changeView(view -> view.showErrorMessageWithButton(errorMessage,
				"Automatically configure Melnevo for this project", getAutoMappingButtonListener(resource)));

		// removes all old markers of the project
		FindingsMarkerUtils.removeAllMarkers(resource.getProject());
	}

	/**
	 * Returns a new {@link SelectionAdapter} that handles the automatic mapping
	 * (triggered by the user clicking on a button in the UI).
	 */
	private static SelectionAdapter getAutoMappingButtonListener(IResource resource) {
		return new AutoMappingButtonListener(resource);
	}

	/** Refreshes the provided resource. */
	public static void refreshView(IResource resource) {
		// This sets the resource directly and skips the change check in selectionChanged(), so the
		// refresh always runs. currentProject stays the same.
		changeView(view -> {
			view.currentResource = resource;
			view.currentResourceReference = ResourceReferences.fromIResource(resource)
					.orElse(null);
			view.refresh();
		});
	}

	/** Displays an info text. */
	public static void setInfoMessage(String infoMessage) {
		LOGGER.traceEntry(null, infoMessage);
		// The composite is laid out again so the label is resized to fit the new text.
		changeView(view -> {
			view.infoLabel.setText(infoMessage);
			view.markerComposite.layout();
		});
		LOGGER.traceExit();
	}

	/** Displays an error and offers a button to open the project preferences. */
	public static void displayErrorWithPropertyPageButton(String message, final IResource resource) {
		SelectionAdapter buttonListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The view is refreshed for this resource so its content is rechecked after the
				// preference page is opened.
				EclipseUtils.openMelnevoProjectPreferencePage(resource.getProject());
				FindingsMarkerView.refreshView(resource);
			}
		};
		changeView(view -> view
				.showErrorMessageWithButton(message, "Open properties", buttonListener));
	}
}
