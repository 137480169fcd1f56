/*
 * Opens a URI in the system's default browser through the AWT Desktop API and reports the outcome
 * as a boolean instead of throwing.
 */
package com.melnevo.ide.cli.browser.services;

import com.melnevo.ide.commons.browser.services.IWebBrowserService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AwtDesktopWebBrowserService implements IWebBrowserService {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public boolean open(URI uri) {
		LOGGER.traceEntry(null, uri);
		try {
			// Checked first because getDesktop and browse throw when the desktop or the browse
			// action is unavailable, and those cases return false.
			if (!isBrowsingSupported()) {
				return LOGGER.traceExit(false);
			}
			Desktop.getDesktop().browse(uri);
			return LOGGER.traceExit(true);
		} catch (IOException e) {
			LOGGER.catching(e);
			return LOGGER.traceExit(false);
		}
	}

	private static boolean isBrowsingSupported() {
		if (!Desktop.isDesktopSupported()) {
			LOGGER.debug("Desktop API is not supported.");
			return false;
		}
		if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			LOGGER.debug("Browse Action is not supported.");
			return false;
		}
		return true;
	}
}
