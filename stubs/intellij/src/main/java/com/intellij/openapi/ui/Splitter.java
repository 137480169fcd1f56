/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.ui.Splitter, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import org.jetbrains.annotations.Nullable;

/** Two components side by side or on top of each other. */
public class Splitter extends JSplitPane {

	private static final long serialVersionUID = 1L;

	/** Creates a horizontal splitter. */
	public Splitter() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		setResizeWeight(0.5);
	}

	/** Sets the orientation; vertical puts the components on top of each other. */
	public void setOrientation(boolean vertical) {
		super.setOrientation(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
	}

	/** Sets the first component. */
	public void setFirstComponent(@Nullable JComponent component) {
		setLeftComponent(component);
	}

	/** Sets the second component. */
	public void setSecondComponent(@Nullable JComponent component) {
		setRightComponent(component);
	}

	/** Whether the divider shows controls. */
	public void setShowDividerControls(boolean showDividerControls) {
		setOneTouchExpandable(showDividerControls);
	}
}
