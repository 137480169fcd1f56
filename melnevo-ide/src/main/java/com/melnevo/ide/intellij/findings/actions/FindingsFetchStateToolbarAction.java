/*
 * Shows the fetch state of findings for the selected resource as a toolbar icon and tooltip, and
 * opens the Melnevo settings page when clicked. Each update reads the latest result and pending
 * flag from a project-scoped fetch state service. updateSelectedResource moves this action's
 * listener registration from the old resource to the new one and then calls resend for the new
 * one. currentResource is the state that update and updateSelectedResource share, so update always
 * reflects the most recent selection.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.findings.FindingFetchResult;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.intellij.findings.FindingsFetchStateWidgetUtils;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Toolbar action that displays the finding fetch state for the selected resource.
 */
public class FindingsFetchStateToolbarAction extends AnAction implements IFindingsListener {

	private final Project project;

	private final IFindingFetchStateService findingFetchStateService;

	/**
	 * Null while no selected file maps to a resource; in that case no listener is registered.
	 */
	private @Nullable ResourceReference currentResource;

	public FindingsFetchStateToolbarAction(Project project) {
		// Before any selection exists, the name, description and icon are built as if there were
		// no result and nothing were pending.
		super(FindingsFetchStateWidgetUtils.getTooltipText(null, false),
				FindingsFetchStateWidgetUtils.getTooltipText(null, false),
				FindingsFetchStateWidgetUtils.getIconForToolbar(null, false));
		this.project = Objects.requireNonNull(project);
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		findingFetchStateService = serviceRegistry.getService(IFindingFetchStateService.class);
	}

	@Override
	public void update(AnActionEvent e) {
		// When nothing is selected, currentResource is passed to the service as null.
		FindingFetchResult findingFetchResult = findingFetchStateService.getResult(currentResource).orElse(null);
		boolean pending = findingFetchStateService.isPending(currentResource);

		Presentation presentation = e.getPresentation();
		presentation.setIcon(FindingsFetchStateWidgetUtils.getIconForToolbar(findingFetchResult, pending));
		String tooltipText = FindingsFetchStateWidgetUtils.getTooltipText(findingFetchResult, pending);
		presentation.setText(tooltipText);
		presentation.setDescription(tooltipText);
	}

	@Override
	public void actionPerformed(@NonNull AnActionEvent e) {
		// A click opens the Melnevo settings page.
		ShowSettingsUtil.getInstance().showSettingsDialog(project, MelnevoSettingsPage.class);
	}

	public void updateSelectedResource(@Nullable VirtualFile selectedFile) {
		// Deregistering before reassigning keeps the old resource from still notifying this action
		// once the selection has moved on.
		if (currentResource != null) {
			findingFetchStateService.removeListener(currentResource, this);
		}

		// A null file, or one that maps to no resource, leaves currentResource null, so no
		// listener is added and nothing is resent.
		currentResource = ResourceReferences.fromVirtualFile(selectedFile).orElse(null);
		if (currentResource != null) {
			findingFetchStateService.addListener(currentResource, this);
			// Resending right after adding the listener lets the new selection report its current
			// state without waiting for a later change.
			findingFetchStateService.resend(currentResource, this);
		}
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// update runs on the event dispatch thread, where it writes to the presentation.
		return ActionUpdateThread.EDT;
	}
}
