package com.melnevo.ide.eclipse.util.notifications;

import java.util.function.Consumer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A small popup in the bottom right corner of the screen showing a title and a message; it closes on a click or after
 * {@link #DISPLAY_MILLIS}. Must be called on the UI thread.
 */
public final class MessagePopup {

	/** How long a popup stays open. */
	public static final int DISPLAY_MILLIS = 8000;

	private static final int WIDTH = 400;

	private MessagePopup() {
	}

	/**
	 * Shows a popup with the given icon.
	 *
	 * @param kind the {@link MessageDialog} kind, e.g. {@link MessageDialog#WARNING}
	 */
	public static void show(int kind, Display display, ImageDescriptor icon, String title, String message) {
		Image image = icon.createImage(display);
		Shell shell = open(display, image, title, body -> createMessage(body, message));
		shell.addDisposeListener(event -> image.dispose());
	}

	/** Creates the message label in the body. */
	private static void createMessage(Composite body, String message) {
		Label label = new Label(body, SWT.WRAP);
		label.setText(message);
		label.addListener(SWT.MouseDown, event -> label.getShell().dispose());
		GridDataFactory.fillDefaults().grab(true, false).hint(WIDTH - 60, SWT.DEFAULT).applyTo(label);
	}

	/** Opens a popup shell with icon and title, filling its body with the given content; returns the shell. */
	static Shell open(Display display, Image image, String title, Consumer<Composite> bodyContent) {
		Shell shell = new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS | SWT.BORDER);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(shell);

		Label iconLabel = new Label(shell, SWT.NONE);
		iconLabel.setImage(image);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.BEGINNING).span(1, 2).applyTo(iconLabel);

		Label titleLabel = new Label(shell, SWT.NONE);
		titleLabel.setText(title);
		titleLabel.setFont(JFaceResources.getBannerFont());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(titleLabel);

		Composite body = new Composite(shell, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(body);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(body);
		bodyContent.accept(body);

		shell.addListener(SWT.MouseDown, event -> shell.dispose());
		iconLabel.addListener(SWT.MouseDown, event -> shell.dispose());
		titleLabel.addListener(SWT.MouseDown, event -> shell.dispose());
		body.addListener(SWT.MouseDown, event -> shell.dispose());
		Point size = shell.computeSize(WIDTH, SWT.DEFAULT);
		Rectangle area = display.getPrimaryMonitor().getClientArea();
		shell.setBounds(area.x + area.width - size.x - 10, area.y + area.height - size.y - 10, size.x, size.y);
		shell.setVisible(true);
		display.timerExec(DISPLAY_MILLIS, () -> {
			if (!shell.isDisposed()) {
				shell.dispose();
			}
		});
		return shell;
	}

	/** The system image for a {@link MessageDialog} kind. */
	static Image systemImage(Display display, int kind) {
		switch (kind) {
		case MessageDialog.ERROR:
			return display.getSystemImage(SWT.ICON_ERROR);
		case MessageDialog.WARNING:
			return display.getSystemImage(SWT.ICON_WARNING);
		default:
			return display.getSystemImage(SWT.ICON_INFORMATION);
		}
	}
}
