package com.melnevo.ide.findings;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.eclipse.findings.FindingIcons;
import com.melnevo.ide.eclipse.findings.handlers.FlagFindingAsFalsePositiveHandler;
import com.melnevo.ide.eclipse.findings.handlers.FlagFindingAsToleratedHandler;
import com.melnevo.ide.eclipse.findings.handlers.OpenFindingInBrowserHandler;
import com.melnevo.ide.eclipse.util.contexts.InjectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.ide.commons.ui.editor.EditorUtils;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.solmerio.ide.commons.ui.ui.WorkbenchUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.markers.MarkerSupportView;

/**
 * This class contains the menu items which deal with changing the state of findings, like flag as tolerated, open in
 * web browser etc.
 */
public class FindingsContributionItem extends ContributionItem {

	/**
	 * Owns every image created for the menu entries and is disposed with this item.
	 */
	private final ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());

	@Override
	public void dispose() {
		resourceManager.dispose();
	}

	/**
	 * The menu items depend on the selection, so the menu manager disposes them and fills this item again on each
	 * update.
	 */
	@Override
	public boolean isDynamic() {
		return true;
	}

	/**
	 * This method is called by Eclipse to populate the context menu with menu items and sub menus, inserted from
	 * {@code index} on.
	 */
	@Override
	public void fill(Menu menu, int index) {
		IWorkbenchPart activePart = WorkbenchUtils.getActiveWorkbenchPart();
		// Both the sidebar check and the menu layout depend on whether the active part is an
		// editor.
		boolean editorSidebarSelected = activePart instanceof IEditorPart;
		List<IMarker> findingMarkers;
		if (activePart instanceof MarkerSupportView) {
			findingMarkers = getSelectedMarkers(activePart);
		} else if (editorSidebarSelected) {
			IEditorPart editor = (IEditorPart) activePart;
			findingMarkers = getSelectedFindingMarkers(editor);
		} else {
			findingMarkers = Collections.emptyList();
		}
		// Findings are sorted here so the sub menus appear in a stable order.
		List<IdeFinding> findings = FindingsMarkerUtils.convertMarkersToFindingListAndSort(findingMarkers);

		IEclipseContext context = activePart.getSite().getService(IEclipseContext.class);

		if (findings.size() > 1) {
			// if multiple Findings are present, put each of them (with sub menu item
			// underneath)
			addSubMenusForFindings(findings, menu, index, context);
		} else if (findings.size() == 1) {
			// if exactly one Finding is present, put finding actions directly in context
			// menu, except for the editor sidebar, which gets a sub menu
			if (editorSidebarSelected) {
				addSubMenusForFindings(findings, menu, index, context);
			} else {
				addItemsForFinding(findings.get(0), menu, index, context);
			}
		} else {
			// If no findings selected, tell the user
			addItemForNoFindings(menu, index);
		}
	}

	/**
	 * Retrieves all finding markers that cover the line last clicked in the editor's ruler.
	 */
	private static List<IMarker> getSelectedFindingMarkers(IEditorPart editor) {
		IVerticalRulerInfo rulerInfo = editor.getAdapter(IVerticalRulerInfo.class);
		// A negative line means no mouse activity on the ruler has been recorded.
		if (rulerInfo == null || rulerInfo.getLineOfLastMouseButtonActivity() < 0) {
			return Collections.emptyList();
		}

		List<IMarker> selectedMarkers = new ArrayList<>();
		for (IMarker marker : getAllFindingMarkers(editor)) {
			if (isMarkerSelected(marker, rulerInfo)) {
				selectedMarkers.add(marker);
			}
		}
		return selectedMarkers;
	}

	/** Returns the markers selected in a marker view. */
	private static List<IMarker> getSelectedMarkers(IWorkbenchPart markerView) {
		ISelection selection = markerView.getSite().getSelectionProvider().getSelection();
		if (!(selection instanceof IStructuredSelection structuredSelection)) {
			return Collections.emptyList();
		}
		List<IMarker> markers = new ArrayList<>();
		for (Object element : structuredSelection.toList()) {
			IMarker marker = Adapters.adapt(element, IMarker.class);
			if (marker != null) {
				markers.add(marker);
			}
		}
		return markers;
	}

	private static IMarker[] getAllFindingMarkers(IEditorPart editor) {
		try {
			IFile file = EditorUtils.getEditorFile(editor.getEditorInput());
			// Editors not backed by a workspace file have no markers and produce an empty array.
			if (file != null) {
				return FindingsMarkerUtils.getFindingMarkers(file);
			}
		} catch (CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}
		return new IMarker[0];
	}

	private static boolean isMarkerSelected(IMarker marker, IVerticalRulerInfo info) {
		int startLine = marker.getAttribute(IMarker.LINE_NUMBER, -1);
		int endLine = marker.getAttribute("endLineNumber", -1);
		// The ruler reports 0-based lines, while marker attributes are 1-based. Example: a click
		// on ruler line 9 gives 10, which matches a marker spanning lines 8 to 12.
		int clickedLine = info.getLineOfLastMouseButtonActivity() + 1;
		// A missing attribute reads as -1. Because clickedLine is at least 1, a marker without
		// endLineNumber is never selected.
		if (clickedLine < startLine || clickedLine > endLine) {
			return false;
		}
		return true;
	}

	/**
	 * Nests a sub menu under parent menu for each specified Finding and adds a list of selectable item under each newly
	 * created sub menu:
	 * <ul>
	 * <li>Open in web browser, which takes the user to the browser version of the specific Finding</li>
	 * <li>Flag as tolerated, which allows the user to flag the Finding as tolerated</li>
	 * <li>Flag as false positive, which allows the user to flag the Finding as false positive</li>
	 * </ul>
	 */
	private void addSubMenusForFindings(List<IdeFinding> findings, Menu parent, int index, IEclipseContext context) {
		for (IdeFinding finding : findings) {
			Menu child = createSubMenuForFinding(finding, parent, index++);
			addItemsForFinding(finding, child, 0, context);
		}
	}

	/** Creates a sub menu for the {@code finding} in {@code parent} at {@code index}. */
	private Menu createSubMenuForFinding(IdeFinding finding, Menu parent, int index) {
		Menu child = new Menu(parent);
		// The cascade item shows the finding's message and icon and opens the child menu.
		MenuItem item = new MenuItem(parent, SWT.CASCADE, index);
		item.setText(finding.getMessage());
		item.setMenu(child);
		// Images come from resourceManager, so they are released together in dispose.
		item.setImage(resourceManager.createImage(FindingIcons.getImageDescriptor(finding)));
		return child;
	}

	/** Adds menu entries for a {@code finding} to {@code parent} from {@code index} on. */
	private static void addItemsForFinding(IdeFinding finding, Menu parent, int index, IEclipseContext context) {
		createMenuItemWithHandler(parent, index, "Open in Web Browser", OpenFindingInBrowserHandler.class, finding,
				context);
		// Separator between the browser action and the flagging actions
		new MenuItem(parent, SWT.SEPARATOR, index + 1);
		createMenuItemWithHandler(parent, index + 2, "Flag as Tolerated...", FlagFindingAsToleratedHandler.class,
				finding, context);
		createMenuItemWithHandler(parent, index + 3, "Flag as False Positive...",
				FlagFindingAsFalsePositiveHandler.class, finding, context);
	}

	/** Adds a disabled entry stating that there are no findings for a line in the selected editor. */
	private static void addItemForNoFindings(Menu parent, int index) {
		MenuItem item = new MenuItem(parent, SWT.NONE, index);
		item.setText("No Findings in This Line");
		item.setEnabled(false);
	}

	private static void createMenuItemWithHandler(Menu parent, int index, String label, Class<?> handler,
			Object selection, IEclipseContext context) {
		MenuItem menuItem = new MenuItem(parent, SWT.NONE, index);
		menuItem.setText(label);
		// Enablement is evaluated once while the menu is built, with the finding as selection.
		boolean canExecute = (boolean) InjectionUtils.makeAndInvokeWithSelection(handler, CanExecute.class,
				context, selection, true);
		menuItem.setEnabled(canExecute);
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The click runs the handler with the finding and context captured when the menu
				// was filled.
				InjectionUtils.makeAndInvokeWithSelection(handler, Execute.class, context, selection, null);
			}
		});
	}
}
