/*
 * Dialog that collects a server URL, username, access key and a trust-all-certificates flag,
 * validating each text field as it changes and optionally testing the connection. The static open
 * methods build the dialog in add or edit mode, open it and then read getResult, which holds
 * credentials only if okPressed ran. The constructor registers the dialog with the server state
 * broadcast service and close unregisters it. Pressing Validate disables the form and hands a
 * ServerStateUpdateTask to the task executor; the outcome comes back through stateChanged, which
 * switches to the UI thread, ignores other servers and re-enables the form.
 */
package com.melnevo.ide.prefs;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.commons.client.tasks.ServerStateUpdateTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;
import com.melnevo.ide.commons.util.net.UriUtils;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.ide.commons.ui.dialog.FormInputDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Dialog that asks the user for server details. */
public class ServerDetailsDialog extends FormInputDialog implements IServerStateChangeListener {

	/**
	 * JFace reserves IDs from 1024 (IDialogConstants.CLIENT_ID) for custom buttons, so this cannot
	 * clash with OK or Cancel in buttonPressed.
	 */
	private static final int VALIDATE_BUTTON_ID = 1024;

	/**
	 * Besides prefilling the field, the URL validator compares against it so an edited server is
	 * not reported as a duplicate of itself.
	 */
	private final String initialUrl;

	private final String initialUsername;

	private final String initialPassword;

	private final boolean initialTrustAllCertificates;

	/**
	 * URLs of already configured servers, matched ignoring a trailing slash by the URL validator.
	 */
	private final Collection<URI> existingServerUrls;

	/** The {@link MelnevoServerCredentials} entered by the user. */
	private @Nullable MelnevoServerCredentials result;

	private Text urlText;

	private Text usernameText;

	private Text passwordText;

	private Button trustAllCertificatesCheckBox;

	private Button validationButton;

	private final IServiceRegistry serviceRegistry;

	private final IServerStateBroadcastService serverStateBroadcastService;

	private final ITaskExecutor taskExecutor;

	/** Opens a dialog for the creation of a new server and returns the entered credentials. */
	public static Optional<MelnevoServerCredentials> openForNewCredentials(Shell parentShell,
			Collection<URI> existingServerUrls) {
		return openAndExtractCredentials(newAddDialog(parentShell, existingServerUrls));
	}

	/** Opens a dialog for editing an existing configuration and returns the entered credentials. */
	public static Optional<MelnevoServerCredentials> openForEditing(Shell parentShell,
			MelnevoServerCredentials existing, Collection<URI> existingServerUrls) {
		return openAndExtractCredentials(newEditDialog(parentShell, existing, existingServerUrls));
	}

	/**
	 * result stays null on cancel or close, because only okPressed assigns it, so the Optional is
	 * then empty.
	 */
	private static Optional<MelnevoServerCredentials> openAndExtractCredentials(ServerDetailsDialog dialog) {
		dialog.open();
		return dialog.getResult();
	}

	@VisibleForTesting
	static ServerDetailsDialog newAddDialog(Shell parentShell, Collection<URI> existingServerUrls) {
		return new ServerDetailsDialog(parentShell, "", "", "", false, existingServerUrls, "Add new Melnevo Server",
				EclipseServiceRegistry.getInstance());
	}

	@VisibleForTesting
	static ServerDetailsDialog newEditDialog(Shell parentShell, MelnevoServerCredentials existing,
			Collection<URI> existingServerUrls) {
		return newEditDialog(parentShell, existing, existingServerUrls, EclipseServiceRegistry.getInstance());
	}

	@VisibleForTesting
	static ServerDetailsDialog newEditDialog(Shell parentShell, MelnevoServerCredentials existing,
			Collection<URI> existingServerUrls, IServiceRegistry serviceRegistry) {
		// Editing requires the existing credentials to carry an access key; orElseThrow raises
		// NoSuchElementException otherwise.
		return new ServerDetailsDialog(parentShell, existing.getServerUrl().toString(), existing.getUsername(),
				existing.getAccessKey().orElseThrow(), existing.isTrustAllCertificates(), existingServerUrls,
				"Edit Melnevo Server", serviceRegistry);
	}

	/** Constructor. */
	private ServerDetailsDialog(Shell parentShell, String initialUrl, String initialUsername, String initialPassword,
			boolean initialTrustAllCertificates, Collection<URI> existingServerUrls, String title,
			IServiceRegistry serviceRegistry) {
		super(parentShell, title, title, "Please enter the server details.");

		setShellStyle(getShellStyle() | SWT.RESIZE);
		setHelpAvailable(false);
		this.initialUrl = initialUrl;
		this.initialUsername = initialUsername;
		this.initialPassword = initialPassword;
		this.initialTrustAllCertificates = initialTrustAllCertificates;
		this.existingServerUrls = existingServerUrls;
		this.serviceRegistry = serviceRegistry;

		serverStateBroadcastService = serviceRegistry.getService(IServerStateBroadcastService.class);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// Registration here must be matched by close(), which removes the listener.
		serverStateBroadcastService.addListener(this);
	}

	@Override
	public boolean close() {
		// Unregistering first stops further broadcasts from queuing UI updates for a closing
		// dialog.
		serverStateBroadcastService.removeListener(this);
		return super.close();
	}

	/** Returns the credentials entered by the user. */
	public Optional<MelnevoServerCredentials> getResult() {
		return Optional.ofNullable(result);
	}

	@Override
	protected void createFields(Composite formGrid) {
		createUrlField();
		createUsernameField();
		createPasswordField();
		createTrustAllCertificatesField();
	}

	private void createUrlField() {
		urlText = addText("URL:", initialUrl, SWT.NONE, new TextValidatorBase() {
			@Override
			protected String validate(String text) {
				if (text.isEmpty()) {
					return "Missing URL";
				}

				URI uri;
				try {
					uri = new URI(text);
				} catch (URISyntaxException e) {
					return "Malformed URL";
				}
				if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
					return "Not a HTTP(S) URL";
				}

				// check if server with this URL already exists
				if (!text.equals(initialUrl) &&
						existingServerUrls.stream().anyMatch(existing -> UriUtils.equalsIgnoringTrailingSlash(existing, uri))) {
					return "A server with this URL is already configured.";
				}

				return null;
			}
		});
	}

	private void createUsernameField() {
		usernameText = addText("Username:", initialUsername, SWT.NONE, new TextValidatorBase() {

			@Override
			protected String validate(String text) {
				if (text.isEmpty()) {
					return "Missing username";
				}
				return null;
			}
		});
	}

	private void createPasswordField() {
		// SWT.PASSWORD masks the typed access key.
		passwordText = addText("IDE Access Key:", initialPassword, SWT.PASSWORD, new TextValidatorBase() {
			@Override
			protected String validate(String text) {
				if (text.isEmpty()) {
					return "Missing password";
				}
				return null;
			}
		});
	}

	private void createTrustAllCertificatesField() {
		trustAllCertificatesCheckBox = addCheckBox("Trust all certificates", initialTrustAllCertificates);
		// The warning icon mirrors the checkbox state, starting from the initial value.
		ControlDecoration decoration = new ControlDecoration(trustAllCertificatesCheckBox, SWT.TOP | SWT.LEFT);
		decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration("DEC_WARNING").getImage());
		String warning = "Without TLS certificate validation, the security of server communication cannot be guaranteed.";
		decoration.setDescriptionText(warning);
		showDecoration(decoration, initialTrustAllCertificates);
		// Checking the box also pops up the warning text at once instead of waiting for a hover.
		trustAllCertificatesCheckBox.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			boolean trustAllCertificates = trustAllCertificatesCheckBox.getSelection();
			showDecoration(decoration, trustAllCertificates);
			if (trustAllCertificates) {
				decoration.showHoverText(warning);
			}
		}));
	}

	private static void showDecoration(ControlDecoration decoration, boolean show) {
		if (show) {
			decoration.show();
		} else {
			decoration.hide();
		}
	}

	@Override
	protected void formValidationStatusChanged(boolean allValid) {
		// OK and Validate both follow overall form validity, so neither can act on a missing or
		// malformed entry.
		getButton(IDialogConstants.OK_ID).setEnabled(allValid);

		// can only validate once the server entry is complete
		validationButton.setEnabled(allValid);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// false keeps Validate from being the default button, so Enter still goes to OK.
		validationButton = createButton(parent, VALIDATE_BUTTON_ID, "Validate", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Validate runs a connection check without closing; every other ID, including OK and
		// Cancel, goes to the superclass.
		if (buttonId == VALIDATE_BUTTON_ID) {
			validateConnection();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		// The URL text already passed the validator, so URI.create is expected to parse it; the
		// canonical form is what callers receive.
		MelnevoServerCredentials credentials = new MelnevoServerCredentials(URI.create(urlText.getText()),
				usernameText.getText(), passwordText.getText(), trustAllCertificatesCheckBox.getSelection());

		result = credentials.withCanonicalUrl();

		super.okPressed();
	}

	private void validateConnection() {
		// Button and form stay disabled until stateChanged receives a state for the same URI.
		setMessage("Validating connection settings...");
		validationButton.setEnabled(false);
		setFormEnabled(false);

		taskExecutor.execute(new ServerStateUpdateTask(serviceRegistry, new MelnevoServerCredentials(getUrlTextAsUri(),
				usernameText.getText(), passwordText.getText(), trustAllCertificatesCheckBox.getSelection())));
	}

	@Override
	public void stateChanged(URI serverUri, EMelnevoServerState state) {
		// Broadcasts can arrive from the executor's thread, and SWT widgets may only be touched on
		// the UI thread, hence asyncExec.
		getShell().getDisplay().asyncExec(() -> {
			// The listener hears every server's state changes, so only the one matching the URL
			// currently in the field is handled.
			if (!serverUri.equals(getUrlTextAsUri())) {
				return;
			}
			// The dialog may have closed before the queued runnable runs, leaving the button null
			// or disposed.
			if (validationButton == null || validationButton.isDisposed()) {
				return;
			}

			validationButton.setEnabled(true);
			setFormEnabled(true);

			if (state == EMelnevoServerState.REACHABLE) {
				setMessage("Successfully connected to server.", IMessageProvider.INFORMATION);
			} else {
				setMessage("Could not connect to server: " + state.getDescription(), IMessageProvider.ERROR);
			}
		});
	}

	/**
	 * Null for unparseable text, which never equals a broadcast URI, so stateChanged ignores such
	 * updates.
	 */
	private @Nullable URI getUrlTextAsUri() {
		try {
			return new URI(urlText.getText());
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
