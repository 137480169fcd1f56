package com.melnevo.ide.eclipse.util.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/** A {@link MessageDialogWithToggle} with a line of link text ({@code <a>...</a>}) below the message. */
public class MessageDialogWithLinkAndToggle extends MessageDialogWithToggle {

	private final String linkText;

	private final SelectionListener linkListener;

	private MessageDialogWithLinkAndToggle(Shell parentShell, String title, String message, int kind,
			String toggleMessage, boolean toggleState, String linkText, SelectionListener linkListener) {
		super(parentShell, title, null, message, kind, new String[] { IDialogConstants.OK_LABEL }, 0, toggleMessage,
				toggleState);
		this.linkText = linkText;
		this.linkListener = linkListener;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Link link = new Link(parent, SWT.NONE);
		link.setText(linkText);
		link.addSelectionListener(linkListener);
		link.addListener(SWT.Selection, event -> close());
		return link;
	}

	/**
	 * Opens the dialog and returns it after it was closed. Like {@link MessageDialogWithToggle#open}, a ticked toggle
	 * is stored as {@link MessageDialogWithToggle#ALWAYS} under the key when the dialog is confirmed.
	 *
	 * @param kind  the {@link MessageDialog} kind, e.g. {@link MessageDialog#WARNING}
	 * @param style {@link SWT#SHEET}, or {@link SWT#NONE} (see {@link MessageDialog#NONE})
	 */
	public static MessageDialogWithLinkAndToggle open(int kind, Shell parent, String title, String message,
			int style, String toggleMessage, boolean toggleState, IPreferenceStore store, String key, String linkText,
			SelectionListener linkListener) {
		MessageDialogWithLinkAndToggle dialog = new MessageDialogWithLinkAndToggle(parent, title, message, kind,
				toggleMessage, toggleState, linkText, linkListener);
		dialog.setShellStyle(dialog.getShellStyle() | (style & SWT.SHEET));
		dialog.setPrefStore(store);
		dialog.setPrefKey(key);
		dialog.open();
		return dialog;
	}
}
