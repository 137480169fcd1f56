package com.melnevo.ide.commons.browser.services;

import com.melnevo.ide.commons.plugin.IPluginService;

import java.net.URI;

/**
 * Service for opening URIs in the user's web browser.
 */
public interface IWebBrowserService extends IPluginService {

	/**
	 * Opens the given URI in the web browser.
	 *
	 * @return whether the URI could be opened.
	 */
	boolean open(URI uri);
}
