package com.melnevo.ide.eclipse;

import org.eclipse.jface.resource.ImageDescriptor;

/** The plug-in's own icons, loaded from the bundle's {@code icons} folder. */
public final class Icons {

	/** Overlay marking a finding that is new on the branch. */
	public static final ImageDescriptor ADDED_OVERLAY = load("added_overlay.png");

	/** The Melnevo icon shown in notification popups. */
	public static final ImageDescriptor MELNEVO_NOTIFICATION_ICON = load("melnevo_notification.png");

	private Icons() {
	}

	/** Loads an icon from the {@code icons} folder of this bundle. */
	public static ImageDescriptor load(String fileName) {
		return ImageDescriptor.createFromURL(Icons.class.getResource("/icons/" + fileName));
	}
}
