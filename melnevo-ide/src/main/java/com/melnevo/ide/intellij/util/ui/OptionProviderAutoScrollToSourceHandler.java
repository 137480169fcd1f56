/*
 * Lets AutoScrollToSourceHandler keep its on/off flag in the given option provider instead of in
 * itself. Both overrides delegate straight to the provider, so the provider alone holds the
 * setting.
 */
package com.melnevo.ide.intellij.util.ui;

import com.intellij.ide.AutoScrollToSourceOptionProvider;
import com.intellij.ui.AutoScrollToSourceHandler;

import java.util.Objects;

/**
 * Reads and stores the auto-scroll option via an {@link AutoScrollToSourceOptionProvider}.
 */
public class OptionProviderAutoScrollToSourceHandler extends AutoScrollToSourceHandler {

	private final AutoScrollToSourceOptionProvider optionProvider;

	public OptionProviderAutoScrollToSourceHandler(AutoScrollToSourceOptionProvider optionProvider) {
		this.optionProvider = Objects.requireNonNull(optionProvider);
	}

	@Override
	protected boolean isAutoScrollMode() {
		return optionProvider.isAutoScrollMode();
	}

	@Override
	protected void setAutoScrollMode(boolean autoScrollMode) {
		optionProvider.setAutoScrollMode(autoScrollMode);
	}
}
