/*
 * Handles a URI by printing it as one line to the given writer instead of launching anything.
 */
package com.melnevo.ide.cli.browser.services;

import com.melnevo.ide.commons.browser.services.IWebBrowserService;

import java.io.PrintWriter;
import java.net.URI;
import java.util.Objects;

public class PrintingWebBrowserService implements IWebBrowserService {

	private final PrintWriter printStream;

	public PrintingWebBrowserService(PrintWriter printStream) {
		this.printStream = Objects.requireNonNull(printStream);
	}

	@Override
	public boolean open(URI uri) {
		printStream.println(uri);
		// PrintWriter hides I/O errors, so success is read from its error flag, which also
		// flushes.
		return !printStream.checkError();
	}
}
