package com.melnevo.ide.cli.browser.options;

import picocli.CommandLine;

/** Options to customize the web-browser invocation. */
public class BrowserOptions {

	private boolean onlyPrintUrl = false;

	/**
	 * Picocli calls this setter when the flag is given. It returns this so that calls can be
	 * chained.
	 */
	@CommandLine.Option(names = "--only-print-url", description = "Only print the URL; do not open a browser application.")
	public BrowserOptions onlyPrintUrl(boolean onlyPrintUrl) {
		this.onlyPrintUrl = onlyPrintUrl;
		return this;
	}

	/** If {@code true}, the subcommand will not open a browser application. */
	public boolean onlyPrintUrl() {
		return onlyPrintUrl;
	}
}
