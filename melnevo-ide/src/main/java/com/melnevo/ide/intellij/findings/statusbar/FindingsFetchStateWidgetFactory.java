/*
 * Supplies the IDE status bar with a widget titled "Fetched Findings State": the platform
 * identifies the factory through getId, builds a FindingsFetchStateWidget for the project in
 * createWidget and releases it in disposeWidget.
 */
package com.melnevo.ide.intellij.findings.statusbar;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.Nls;

/**
 * Factory that creates the necessary {@link FindingsFetchStateWidget}.
 */
public class FindingsFetchStateWidgetFactory implements StatusBarWidgetFactory {

	/**
	 * getId returns this constant, so it must stay unique among status bar widget ids.
	 */
	public static final String WIDGET_ID = "com.melnevo.ide.intellij.statusBarWidgetFactory.findingsFetchState";

	@Override
	public @NonNull String getId() {
		return WIDGET_ID;
	}

	@Override
	public @Nls @NonNull String getDisplayName() {
		return "Fetched Findings State";
	}

	@Override
	public boolean isAvailable(@NonNull Project project) {
		// Returning true here and in canBeEnabledOn offers the widget for every project and status
		// bar.
		return true;
	}

	@Override
	public @NonNull StatusBarWidget createWidget(@NonNull Project project) {
		return new FindingsFetchStateWidget(project);
	}

	@Override
	public void disposeWidget(@NonNull StatusBarWidget widget) {
		// Cleanup is left to the widget's own dispose method.
		widget.dispose();
	}

	@Override
	public boolean canBeEnabledOn(@NonNull StatusBar statusBar) {
		return true;
	}
}
