/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.BrowserHyperlinkListener, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import com.intellij.ide.BrowserUtil;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** Opens clicked hyperlinks in the browser. */
public class BrowserHyperlinkListener implements HyperlinkListener {

	/** The listener. */
	public static final BrowserHyperlinkListener INSTANCE = new BrowserHyperlinkListener();

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
			BrowserUtil.browse(e.getURL().toString(), null);
		}
	}
}
