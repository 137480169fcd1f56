package com.melnevo.ide.ui.images;

import com.melnevo.ide.eclipse.Icons;
import org.eclipse.jface.resource.ImageDescriptor;

/** The icons of the server-status toolbar button, one per global server status. */
public enum EMelnevoImage {

	/** All enabled servers are reachable. */
	REACHABLE("server_reachable.png"),

	/** Some enabled servers are unreachable. */
	MIXED("server_mixed.png"),

	/** No enabled server is reachable. */
	UNREACHABLE("server_unreachable.png"),

	/** No server is enabled. */
	DISABLED("server_disabled.png");

	private final String fileName;

	EMelnevoImage(String fileName) {
		this.fileName = fileName;
	}

	/** The descriptor of the image, loaded from the bundle's {@code icons} folder. */
	public ImageDescriptor getImageDescriptor() {
		return Icons.load(fileName);
	}
}
