/*
 * Holds the --only-print-url flag, which asks for a URL to be printed rather than opened in a
 * browser. It is off by default.
 */
package com.melnevo.ide.cli.browser.options;

import picocli.CommandLine;

public class BrowserOptions {

	private boolean onlyPrintUrl = false;

	@CommandLine.Option(names = "--only-print-url", description = "Only print the URL; do not open a browser application.")
	public void setOnlyPrintUrl(boolean onlyPrintUrl) {
		this.onlyPrintUrl = onlyPrintUrl;
	}

	public boolean isOnlyPrintUrl() {
		return onlyPrintUrl;
	}
}
