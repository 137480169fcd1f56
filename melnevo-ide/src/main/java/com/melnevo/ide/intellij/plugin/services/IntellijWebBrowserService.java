package com.melnevo.ide.intellij.plugin.services;

import com.intellij.ide.BrowserUtil;
import com.melnevo.ide.commons.browser.services.IWebBrowserService;

import java.net.URI;

/** Allows opening URLs in a web browser via IntelliJ. */
public class IntellijWebBrowserService implements IWebBrowserService {

	@Override
	public boolean open(URI uri) {
		// Returns true without checking whether a browser actually opened.
		BrowserUtil.browse(uri);
		return true;
	}

}
