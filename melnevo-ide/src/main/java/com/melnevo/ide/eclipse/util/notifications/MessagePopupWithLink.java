package com.melnevo.ide.eclipse.util.notifications;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/** A {@link MessagePopup} with a line of link text ({@code <a>...</a>}) below the message. */
public final class MessagePopupWithLink {

	private MessagePopupWithLink() {
	}

	/**
	 * Shows the popup with the system icon of the kind; selecting the link calls the listener and closes the popup.
	 *
	 * @param kind the {@link MessageDialog} kind, e.g. {@link MessageDialog#WARNING}
	 */
	public static void show(int kind, Display display, String title, String message, String linkText,
			SelectionListener linkListener) {
		Shell[] shell = new Shell[1];
		shell[0] = MessagePopup.open(display, MessagePopup.systemImage(display, kind), title, body -> {
			Label label = new Label(body, SWT.WRAP);
			label.setText(message);
			label.addListener(SWT.MouseDown, event -> label.getShell().dispose());
			GridDataFactory.fillDefaults().grab(true, false).hint(340, SWT.DEFAULT).applyTo(label);
			Link link = new Link(body, SWT.NONE);
			link.setText(linkText);
			// Like the message, the link line wraps at the popup's width instead of being cut.
			GridDataFactory.fillDefaults().grab(true, false).hint(340, SWT.DEFAULT).applyTo(link);
			link.addSelectionListener(linkListener);
			link.addListener(SWT.Selection, event -> {
				if (shell[0] != null && !shell[0].isDisposed()) {
					shell[0].dispose();
				}
			});
		});
	}
}
