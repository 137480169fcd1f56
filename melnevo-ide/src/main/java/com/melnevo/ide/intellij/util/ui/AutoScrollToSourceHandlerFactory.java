/*
 * Builds an auto-scroll handler that keeps no state of its own, reading and writing the mode
 * through the given option provider.
 */
package com.melnevo.ide.intellij.util.ui;

import com.intellij.ide.AutoScrollToSourceOptionProvider;
import com.intellij.ui.AutoScrollToSourceHandler;

public class AutoScrollToSourceHandlerFactory {

	/**
	 * Every call makes a new handler bound to that provider.
	 */
	public static AutoScrollToSourceHandler createHandler(AutoScrollToSourceOptionProvider optionProvider) {
		return new AutoScrollToSourceHandler() {
			@Override
			protected boolean isAutoScrollMode() {
				return optionProvider.isAutoScrollMode();
			}

			@Override
			protected void setAutoScrollMode(boolean autoScrollMode) {
				optionProvider.setAutoScrollMode(autoScrollMode);
			}
		};
	}
}
