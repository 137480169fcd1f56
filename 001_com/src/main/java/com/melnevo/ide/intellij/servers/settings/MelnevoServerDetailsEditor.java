/*
 * Builds a grid form for one server's name, URL, username and access key, fills it from the given
 * NamedServerDetails, and keeps the parent settings page in sync as the user types. Each key
 * release runs validateTextFields. Only when every check passes is a new NamedServerDetails built
 * and passed to the parent under the previously stored name; that object then becomes the stored
 * one. Validate Connection asks the parent for the server's state and shows the result in the
 * error label. Get Key opens the access key page for the typed URL through the task executor.
 */
package com.melnevo.ide.intellij.servers.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPasswordField;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.tasks.OpenIDEAccessKeyPageTask;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor for editing the properties of a {@link NamedServerDetails}.
 */
public class MelnevoServerDetailsEditor {
	private final MelnevoSettingsPage parentSettingsPage;
	private final INotificationService notificationService;
	private JPanel component;
	private JBTextField nameTextField;
	private JBTextField urlTextField;
	private JBTextField usernameTextField;
	private JBPasswordField accessKeyPasswordField;
	private JButton validationButton;
	private JBLabel errorLabel;
	private JButton accessKeyButton;
	/**
	 * The details last reported to the parent, or the ones given to the constructor. Its symbolic
	 * name is the key the parent is asked to replace and the one name exempt from the uniqueness
	 * check.
	 */
	private NamedServerDetails oldServerDetails;
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;

	MelnevoServerDetailsEditor(MelnevoSettingsPage settingsPage, @NotNull NamedServerDetails serverDetails) {
		parentSettingsPage = settingsPage;
		oldServerDetails = serverDetails;
		// Must run first: it creates every field, label and button, so the setText calls below
		// would hit null without it.
		$$$setupUI$$$();

		serviceRegistry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		notificationService = serviceRegistry.getService(INotificationService.class);
		nameTextField.setText(serverDetails.getSymbolicName());
		urlTextField.setText(serverDetails.getUrl());
		usernameTextField.setText(serverDetails.getUsername());
		accessKeyPasswordField.setText(serverDetails.getPassword());
		createContent();
		// Disabled here, but the validation call below runs validateUrl, which turns the button
		// back on if the loaded URL parses.
		accessKeyButton.setEnabled(false);

		// Shows any problem with the loaded values right away but does not notify the parent.
		validateTextFields().ifPresent(this::showError);
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * Returns the {@link NamedServerDetails} with the properties previously set in this editor.
	 */
	NamedServerDetails getServerDetails() {
		// The password field hands out a char array, which is turned into a String for the details
		// object.
		return new NamedServerDetails(nameTextField.getText(), urlTextField.getText(), usernameTextField.getText(),
				new String(accessKeyPasswordField.getPassword()));
	}

	/**
	 * Validates all text fields in this server details form and returns an error message if there are any validation
	 * errors.
	 */
	Optional<String> validateTextFields() {
		// All six checks run eagerly as Stream.of arguments, so validateUrl's button toggling
		// happens on every call. The stream then yields the first message in the listed order. An
		// empty URL reports "Malformed URL", because new URL rejects it before the empty check is
		// reached; an empty name plus a bad URL also reports "Malformed URL".
		return Stream.of(
				// the url must be valid and the name must not be empty and unique
				validateUrl(urlTextField.getText()), validateNotEmpty(nameTextField.getText(), "Name"),
				validateServerNameNotInUse(nameTextField.getText()),

				// the url must not be empty
				validateNotEmpty(urlTextField.getText(), "URL"),

				// the username must not be empty
				validateNotEmpty(usernameTextField.getText(), "Username"),

				// the access key must not be empty
				validateAccessKeyNotEmpty()).filter(Optional::isPresent).map(Optional::get).findFirst();
	}

	private void createContent() {
		// add handlers for changing the details after each key `changed` event
		KeyListener listener = new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				// ignored
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// ignored
			}

			@Override
			public void keyReleased(KeyEvent e) {
				detailsChanged();
			}
		};
		nameTextField.addKeyListener(listener);
		urlTextField.addKeyListener(listener);
		usernameTextField.addKeyListener(listener);
		accessKeyPasswordField.addKeyListener(listener);

		// add handler to validate btn
		validationButton.addActionListener(e -> validateServerConnection());

		// The Get Key button is enabled only while the URL field parses, which validateUrl keeps
		// up to date.
		accessKeyButton.addActionListener(e -> openIDEAccessKeyPageInBrowser());
	}

	private void openIDEAccessKeyPageInBrowser() {
		try {
			URL serverUrl = new URI(urlTextField.getText()).normalize().toURL();
			taskExecutor.execute(new OpenIDEAccessKeyPageTask(serviceRegistry, serverUrl));
		} catch (MalformedURLException | URISyntaxException e) {
			// A URL that cannot be converted is reported through the notification service rather
			// than thrown to the Swing event handler.
			notificationService.error("Could not open IDE access key page", e);
		}
	}

	/**
	 * Synchronized, so the validate, report and replace steps on oldServerDetails run as one unit
	 * per instance.
	 */
	private synchronized void detailsChanged() {
		Optional<String> errorMessage = validateTextFields();
		if (errorMessage.isPresent()) {
			showError(errorMessage.get());
			return;
		}
		// Clearing the error also re-enables the validation button.
		showError(null);

		NamedServerDetails newServerDetails = getServerDetails();

		// update parent that the details of this editor have changed
		parentSettingsPage.updateServerDetails(oldServerDetails.getSymbolicName(), newServerDetails);

		oldServerDetails = newServerDetails;
	}

	void showError(@Nullable String errorMessage) {
		// A null message means no error: the label is hidden and the validation button enabled.
		// Any message disables the button.
		boolean isError = errorMessage != null;

		errorLabel.setText(errorMessage);
		errorLabel.setVisible(isError);
		if (isError) {
			// Red is set again on each error because a successful connection check may have turned
			// the label green.
			errorLabel.setForeground(new Color(255, 0, 0));
		}
		validationButton.setEnabled(!isError);
	}

	/**
	 * Validates whether the server is reachable and showing the validation result.
	 */
	private void validateServerConnection() {
		Optional<String> errorMessage = validateTextFields();
		if (errorMessage.isPresent()) {
			showError(errorMessage.get());
			return;
		}

		String serverName = nameTextField.getText();

		// The callback shows the summary through showError, which disables the button because the
		// text is non-null. Green then replaces red for a reachable server, and the final line
		// re-enables the button. That line must stay last.
		parentSettingsPage.requestServerStateForServer(serverName, state -> {
			showError(getServerStateSummaryText(state));

			if (state == EMelnevoServerState.REACHABLE) {
				errorLabel.setForeground(new Color(49, 169, 79));
			}

			this.validationButton.setEnabled(true);
		});
	}

	private static String getServerStateSummaryText(EMelnevoServerState state) {
		String message;
		// The default branch covers UNREACHABLE and every state not listed, including
		// NOT_CONFIGURED and DISABLED_FOR_PROJECT, all shown as "Server unreachable".
		switch (state) {
			case REACHABLE:
				message = "Successfully connected to server";
				break;
			case NOT_AUTHENTICATED:
				message = "Wrong username, access key or protocol";
				break;
			case API_VERSION_MISMATCH:
				message = "Plugin API version mismatches server API version - see event log for more details";
				break;
			default:
				message = "Server unreachable";
				break;
		}
		return message;
	}

	private Optional<String> validateNotEmpty(String fieldContent, String fieldName) {
		if (StringUtils.isEmpty(fieldContent)) {
			return Optional.of(fieldName + " must not be empty");
		}
		return Optional.empty();
	}

	private Optional<String> validateServerNameNotInUse(String serverName) {
		// Keeping the editor's own stored name never counts as a clash; only a different name is
		// checked against the parent's servers.
		if (!oldServerDetails.getSymbolicName().equals(serverName) && parentSettingsPage.isServerNameInUse(
				serverName)) {
			return Optional.of("Name already used");
		}
		return Optional.empty();
	}

	private Optional<String> validateUrl(String url) {
		try {
			// The URL object is built only to test parsing and is discarded. Its outcome also sets
			// whether the Get Key button is enabled.
			new URL(url);
			accessKeyButton.setEnabled(true);
			return Optional.empty();
		} catch (MalformedURLException e) {
			accessKeyButton.setEnabled(false);
			return Optional.of("Malformed URL");
		}
	}

	private Optional<String> validateAccessKeyNotEmpty() {
		// Checks the char array length directly, so no String copy of the key is made just for
		// this test.
		if (accessKeyPasswordField.getPassword().length == 0) {
			return Optional.of("Access Key must not be empty");
		}
		return Optional.empty();
	}

	/**
	 * Lays out a 5-by-4 grid. Rows 0 to 3 hold a label in column 0 with its field in the columns
	 * to the right; the access key field spans only columns 1 and 2 so Get Key fits in column 3.
	 * Row 4 holds a spacer, the error label and the validation button.
	 */
	private void $$$setupUI$$$() {
		JPanel panel = new JPanel();
		component = panel;
		panel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
		JLabel nameLabel = new JBLabel();
		nameLabel.setHorizontalAlignment(11);
		nameLabel.setText("Name:");
		panel.add(nameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		JLabel urlLabel = new JBLabel();
		urlLabel.setHorizontalAlignment(11);
		urlLabel.setText("URL:");
		panel.add(urlLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		JLabel usernameLabel = new JBLabel();
		usernameLabel.setHorizontalAlignment(11);
		usernameLabel.setText("Username:");
		panel.add(usernameLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		JBTextField usernameField = new JBTextField();
		usernameTextField = usernameField;
		panel.add(usernameField, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		JBTextField urlField = new JBTextField();
		urlTextField = urlField;
		panel.add(urlField, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		JBTextField nameField = new JBTextField();
		nameTextField = nameField;
		panel.add(nameField, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		JBPasswordField accessKeyField = new JBPasswordField();
		accessKeyPasswordField = accessKeyField;
		accessKeyField.setEnabled(true);
		accessKeyField.setText("");
		panel.add(accessKeyField, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		JLabel accessKeyLabel = new JBLabel();
		accessKeyLabel.setHorizontalAlignment(11);
		accessKeyLabel.setText("Access Key:");
		panel.add(accessKeyLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		JBLabel errorMessageLabel = new JBLabel();
		errorLabel = errorMessageLabel;
		errorMessageLabel.setForeground(new Color(-65536));
		errorMessageLabel.setIcon(new ImageIcon(getClass().getResource("/actions/lightning.png")));
		errorMessageLabel.setText("error");
		// The label starts hidden with placeholder text; showError later sets the real text and
		// visibility.
		errorMessageLabel.setVisible(false);
		panel.add(errorMessageLabel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		panel.add(new Spacer(), new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		JButton validateButton = new JButton();
		validationButton = validateButton;
		validateButton.setText("Validate Connection");
		panel.add(validateButton, new GridConstraints(4, 2, 1, 2, GridConstraints.ANCHOR_SOUTHEAST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(80, -1), null, null));
		JButton getKeyButton = new JButton();
		accessKeyButton = getKeyButton;
		getKeyButton.setText("Get Key");
		panel.add(getKeyButton, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns the same panel as getComponent.
		return component;
	}
}
