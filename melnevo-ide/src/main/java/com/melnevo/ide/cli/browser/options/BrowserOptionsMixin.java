package com.melnevo.ide.cli.browser.options;

import picocli.CommandLine.Option;

/**
 * Options influencing CLI commands that open a web browser page.
 * <p>
 * Can be mixed in to commands via {@link picocli.CommandLine.Mixin} for easy reuse.
 */
public class BrowserOptionsMixin {

	/**
	 * Defaults to false, so a browser opens unless --only-print-url is given.
	 */
	private boolean onlyPrintUrl = false;

	/** Sets {@link #onlyPrintUrl}. */
	@Option(names = "--only-print-url", description = "Only print the URL; do not open a browser application.")
	public void setOnlyPrintUrl(boolean onlyPrintUrl) {
		this.onlyPrintUrl = onlyPrintUrl;
	}

	/**
	 * Returns whether the commands using this mixin should only print the relevant URL
	 * instead of opening a browser application (the default behavior).
	 */
	public boolean isOnlyPrintUrl() {
		return onlyPrintUrl;
	}
}
