/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.DataManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JComponent;

import org.jetbrains.concurrency.Promise;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds data contexts from the Swing hierarchy: a component's context asks the component and its
 * parents that are {@link DataProvider}s (or carry one as client property {@link #CLIENT_PROPERTY_DATA_PROVIDER}),
 * innermost first.
 */
public class DataManager {

	/** The client property under which a component may carry its data provider. */
	public static final String CLIENT_PROPERTY_DATA_PROVIDER = "DataProvider";

	private static final DataManager INSTANCE = new DataManager();

	/** The data manager. */
	public static DataManager getInstance() {
		return INSTANCE;
	}

	/** The context of a component. */
	public @NotNull DataContext getDataContext(@Nullable Component component) {
		return dataId -> {
			for (Component c = component; c != null; c = c.getParent()) {
				DataProvider provider = null;
				if (c instanceof DataProvider dataProvider) {
					provider = dataProvider;
				} else if (c instanceof JComponent jComponent
						&& jComponent.getClientProperty(CLIENT_PROPERTY_DATA_PROVIDER) instanceof DataProvider dataProvider) {
					provider = dataProvider;
				}
				if (provider != null) {
					Object data = provider.getData(dataId);
					if (data != null) {
						return data;
					}
				}
			}
			return null;
		};
	}

	/** The context of the focused component, once known. */
	public @NotNull Promise<DataContext> getDataContextFromFocusAsync() {
		return Promise.resolved(
				getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()));
	}
}
