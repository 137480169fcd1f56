/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.ui.SimpleToolWindowPanel, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.DataProvider;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A panel with an optional toolbar (left or top) and a content component. */
public class SimpleToolWindowPanel extends JPanel implements DataProvider {

	private static final long serialVersionUID = 1L;

	private final boolean vertical;
	private @Nullable JComponent toolbar;
	private @Nullable JComponent content;

	/** Creates a panel; vertical puts the toolbar at the top, otherwise on the left. */
	public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
		super(new BorderLayout());
		this.vertical = vertical;
	}

	/** Sets the content. */
	public void setContent(@NotNull JComponent content) {
		if (this.content != null) {
			remove(this.content);
		}
		this.content = content;
		add(content, BorderLayout.CENTER);
		revalidate();
	}

	/** The content. */
	public @Nullable JComponent getContent() {
		return content;
	}

	/** Sets the toolbar. */
	public void setToolbar(@Nullable JComponent toolbar) {
		if (this.toolbar != null) {
			remove(this.toolbar);
		}
		this.toolbar = toolbar;
		if (toolbar != null) {
			add(toolbar, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
		}
		revalidate();
	}

	/** The panel provides no data of its own. */
	@Override
	public @Nullable Object getData(@NotNull String dataId) {
		return null;
	}
}
