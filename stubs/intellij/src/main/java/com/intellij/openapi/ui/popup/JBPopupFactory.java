/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.ui.popup.JBPopupFactory, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DataContext;

import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Creates popups. */
public class JBPopupFactory {

	private static final JBPopupFactory INSTANCE = new JBPopupFactory();

	/** The factory. */
	public static JBPopupFactory getInstance() {
		return INSTANCE;
	}

	/** A popup of the group's actions. */
	public @NotNull ListPopup createActionGroupPopup(@Nullable String title, @NotNull ActionGroup actionGroup,
			@NotNull DataContext dataContext, @Nullable ActionSelectionAid aid, boolean showDisabledActions) {
		return component -> {
			JPopupMenu menu = ActionManager.getInstance().createActionPopupMenu("popup", actionGroup).getComponent();
			menu.setLabel(title);
			menu.show(component, 0, component.getHeight());
		};
	}

	/** How items of an action popup are selected by keyboard. */
	public enum ActionSelectionAid {
		/** By number. */
		NUMBERING,
		/** By typing. */
		SPEEDSEARCH,
		/** By mnemonic. */
		MNEMONICS
	}
}
