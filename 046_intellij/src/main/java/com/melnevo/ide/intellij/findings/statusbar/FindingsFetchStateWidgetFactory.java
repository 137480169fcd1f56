/*
 * Registers the findings fetch-state widget with the status bar. It supplies the widget id and
 * display name, offers the widget for every project and status bar, creates a new
 * FindingsFetchStateWidget per project and disposes it when asked.
 */
package com.melnevo.ide.intellij.findings.statusbar;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Factory to register the {@link FindingsFetchStateWidget} into the status bar.
 */
public class FindingsFetchStateWidgetFactory implements StatusBarWidgetFactory {
	/**
	 * Shared with FindingsFetchStateWidget.ID(), so the factory and the widget report the same id.
	 */
	public static final String WIDGET_ID = "com.melnevo.ide.intellij.statusBarWidgetFactory.findingsFetchState";

	@NotNull
	@Override
	public String getId() {
		return WIDGET_ID;
	}

	@Nls
	@NotNull
	@Override
	public String getDisplayName() {
		return "Fetched Findings State";
	}

	@Override
	public boolean isAvailable(@NotNull Project project) {
		return true;
	}

	@NotNull
	@Override
	public StatusBarWidget createWidget(@NotNull Project project) {
		return new FindingsFetchStateWidget(project);
	}

	@Override
	public void disposeWidget(@NotNull StatusBarWidget statusBarWidget) {
		// For a FindingsFetchStateWidget, disposing also removes its listener from the fetch-state
		// service.
		statusBarWidget.dispose();
	}

	@Override
	public boolean canBeEnabledOn(@NotNull StatusBar statusBar) {
		return true;
	}
}
