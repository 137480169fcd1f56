/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.wm.impl.status;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBarWidget;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A status bar widget about the file in the selected editor that opens a popup on click. */
public abstract class EditorBasedStatusBarPopup implements StatusBarWidget {

	private final Project project;
	private final boolean writeableFileRequired;
	private final TextPanel.WithIconAndArrows component = new TextPanel.WithIconAndArrows();
	private boolean actionEnabled;

	/** Creates the widget for a project. */
	protected EditorBasedStatusBarPopup(@NotNull Project project, boolean writeableFileRequired) {
		this.project = Objects.requireNonNull(project);
		this.writeableFileRequired = writeableFileRequired;
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!actionEnabled) {
					return;
				}
				ListPopup popup = createPopup(DataManager.getInstance().getDataContext(component));
				if (popup != null) {
					popup.showUnderneathOf(component);
				}
			}
		});
	}

	/** The project. */
	protected final @NotNull Project getProject() {
		return project;
	}

	/** The Swing component. */
	public @NotNull JComponent getComponent() {
		return component;
	}

	/** Refreshes the widget from the state of the selected file. */
	public void update() {
		VirtualFile[] selected = FileEditorManager.getInstance(project).getSelectedFiles();
		WidgetState state = getWidgetState(selected.length == 0 ? null : selected[0]);
		actionEnabled = state.actionEnabled;
		component.setText(state.text);
		component.setToolTipText(state.toolTip);
		component.setIcon(state.icon);
	}

	/** The state to show for the file. */
	protected abstract @NotNull WidgetState getWidgetState(@Nullable VirtualFile file);

	/** The popup shown on click, or null. */
	protected abstract @Nullable ListPopup createPopup(@NotNull DataContext context);

	/** Creates a new widget of the same kind. */
	protected abstract @NotNull StatusBarWidget createInstance(@NotNull Project project);

	@Override
	public void dispose() {
	}

	/** What the widget shows. */
	protected static class WidgetState {

		private final @Nullable String toolTip;
		private final @Nullable String text;
		private final boolean actionEnabled;
		private @Nullable Icon icon;

		/** Creates a state. */
		public WidgetState(@Nullable String toolTip, @Nullable String text, boolean actionEnabled) {
			this.toolTip = toolTip;
			this.text = text;
			this.actionEnabled = actionEnabled;
		}

		/** Sets the icon. */
		public void setIcon(@Nullable Icon icon) {
			this.icon = icon;
		}
	}
}
