/*
 * Opens a URI in the workbench's external browser and returns whether that worked; a failure is
 * logged and reported as false.
 */
package com.melnevo.ide.eclipse.plugin.services;

import com.melnevo.ide.commons.browser.services.IWebBrowserService;
import java.net.MalformedURLException;
import java.net.URI;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/** Opens URIs in the external browser configured in the workbench. */
public class EclipseWebBrowserService implements IWebBrowserService {

	private static final Logger LOGGER = LogManager.getLogger(EclipseWebBrowserService.class);

	@Override
	public boolean open(URI uri) {
		try {
			// toURL throws IllegalArgumentException for a relative URI, which is why that
			// exception is in the catch.
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(uri.toURL());
			return true;
		} catch (PartInitException | MalformedURLException | IllegalArgumentException e) {
			LOGGER.catching(e);
			return false;
		}
	}
}
