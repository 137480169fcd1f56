package com.melnevo.ide.intellij.servers.settings;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.intellij.icons.AllIcons;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPasswordField;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.tasks.OpenIDEAccessKeyPageTask;

import icons.MelnevoIcons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.checkerframework.checker.nullness.qual.Nullable;

import static com.melnevo.ide.commons.util.net.UriUtils.ensurePathHasTrailingSlash;
import static com.melnevo.ide.intellij.util.ui.MessageBundles.getMessage;

/**
 * Represents editor of a {@link MelnevoServerSettingsModel}.
 */
public class MelnevoServerSettingEditor {

	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	private final MelnevoSettingsPage parentSettingsPage;
	private final MelnevoServerSettingsModel serverSetting;
	private JPanel component;
	private JBTextField urlTextField;
	private JBTextField usernameTextField;
	private JBPasswordField accessKeyPasswordField;
	private JButton validationButton;
	private JBLabel validationLabel;
	private JButton accessKeyButton;
	private JCheckBox trustAllCertificatesCheckBox;
	private JBLabel trustAllCertificatesWarningLabel;

	/**
	 * Constructor.
	 */
	MelnevoServerSettingEditor(IServiceRegistry serviceRegistry, MelnevoSettingsPage settingsPage, MelnevoServerSettingsModel serverSetting) {
		this.parentSettingsPage = Objects.requireNonNull(settingsPage);
		this.serverSetting = Objects.requireNonNull(serverSetting);
		this.serviceRegistry = Objects.requireNonNull(serviceRegistry);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);

		this.urlTextField.setText(serverSetting.getUrl());
		this.usernameTextField.setText(serverSetting.getUsername());
		this.accessKeyPasswordField.setText(serverSetting.getPassword());
		this.trustAllCertificatesCheckBox.setSelected(serverSetting.isTrustAllCertificates());

		addChangeListener(urlTextField, url -> {
			return serverSetting.setUrl(url);
		});
		this.urlTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				normalizeUrl(urlTextField);
			}
		});
		addChangeListener(usernameTextField, serverSetting::setUsername);
		addChangeListener(accessKeyPasswordField, serverSetting::setPassword);
		trustAllCertificatesCheckBox.addActionListener(actionEvent -> {
			AbstractButton abstractButton = (AbstractButton) actionEvent.getSource();
			if (serverSetting.setTrustAllCertificates(abstractButton.getModel().isSelected())) {
				settingsChanged();
			}
		});
		trustAllCertificatesWarningLabel.setVisible(serverSetting.isTrustAllCertificates());

		validationButton.addActionListener(e -> validateServerConnection());

		accessKeyButton.addActionListener(e -> openIDEAccessKeyPageInBrowser());
		accessKeyButton.setEnabled(false);

		validate();
	}

	public JComponent getComponent() {
		return component;
	}

	boolean validate() {
		Optional<String> message = Stream.of(
						validateUrl(urlTextField.getText()),
						validateNotEmpty(urlTextField.getText(), getMessage(getClass(), "MelnevoServerSettingEditor.urlField.name")),
						validateNotEmpty(usernameTextField.getText(), getMessage(getClass(), "MelnevoServerSettingEditor.usernameField.name")),
						validateAccessKeyNotEmpty()
				).filter(Optional::isPresent)
				.map(Optional::get)
				.findFirst();

		message.ifPresent(this::showError);

		return message.isEmpty();
	}

	private void openIDEAccessKeyPageInBrowser() {
		URI uri;
		try {
			uri = URI.create(urlTextField.getText().trim());
		} catch (IllegalArgumentException e) {
			showError(getMessage(getClass(), "MelnevoServerSettingEditor.malformedURLError.message"));
			return;
		}
		this.taskExecutor.execute(new OpenIDEAccessKeyPageTask(
				serviceRegistry,
				ENotificationCause.DIRECT,
				uri
		));
	}

	private synchronized void settingsChanged() {
		trustAllCertificatesWarningLabel.setVisible(serverSetting.isTrustAllCertificates());
		if (!validate()) {
			return;
		}

		showError(null);
		this.parentSettingsPage.updateServerSetting(serverSetting);
	}

	/**
	 * Handles the notification of the current setting with a description.
	 */
	void displayServerStateNotification(EMelnevoServerState state) {
		String message = getServerStateSummaryText(state);
		validationLabel.setVisible(true);
		validationLabel.setText(message);
		if (state == EMelnevoServerState.REACHABLE) {
			validationLabel.setIcon(MelnevoIcons.ServerStates.REACHABLE);
			validationLabel.setForeground(JBColor.GREEN);
		} else if (state == EMelnevoServerState.LICENSE_INVALID) {
			validationLabel.setIcon(MelnevoIcons.ServerStates.LICENSE_INVALID);
			validationLabel.setForeground(JBColor.ORANGE);
		} else {
			showError(message);
		}
	}

	private void showError(@Nullable String errorMessage) {
		boolean isError = errorMessage != null;
		validationLabel.setVisible(isError);

		if (isError) {
			validationLabel.setText(errorMessage);
			validationLabel.setForeground(JBColor.RED);
			validationLabel.setIcon(AllIcons.Actions.Lightning);
		}
		validationButton.setEnabled(!isAnyInputEmpty());
	}

	private boolean isAnyInputEmpty() {
		return isInputBlank(urlTextField.getText()) || isInputBlank(usernameTextField.getText()) || accessKeyPasswordField.getPassword().length == 0;
	}

	private void validateServerConnection() {
		if (!validate()) {
			return;
		}

		parentSettingsPage.requestServerStateForServer(serverSetting);
	}

	private static String getServerStateSummaryText(EMelnevoServerState state) {
		String message;
		switch (state) {
			case REACHABLE:
				message = getMessage(MelnevoServerSettingEditor.class, "MelnevoServerSettingEditor.serverStateReachable.text");
				break;
			case NOT_AUTHENTICATED:
				message = getMessage(MelnevoServerSettingEditor.class, "MelnevoServerSettingEditor.serverStateNotAuthenticated.text");
				break;
			case API_VERSION_MISMATCH:
				message = getMessage(MelnevoServerSettingEditor.class, "MelnevoServerSettingEditor.serverStateApiMismatch.text");
				break;
			case LICENSE_INVALID:
				message = getMessage(MelnevoServerSettingEditor.class, "MelnevoServerSettingEditor.serverStateLicenseInvalid.text");
				break;
			default:
				message = getMessage(MelnevoServerSettingEditor.class, "MelnevoServerSettingEditor.serverStateUnreachable.text");
				break;
		}
		return message;
	}

	private Optional<String> validateNotEmpty(String fieldContent, String fieldName) {
		if (isInputBlank(fieldContent)) {
			return Optional.of(getMessage(getClass(), "MelnevoServerSettingEditor.requiredKeyEmpty.pattern", fieldName));
		}
		return Optional.empty();
	}

	private Optional<String> validateUrl(String url) {
		try {
			new URL(url).toURI();
			accessKeyButton.setEnabled(true);
			return Optional.empty();
		} catch (MalformedURLException | URISyntaxException e) {
			accessKeyButton.setEnabled(false);
			return Optional.of(getMessage(getClass(), "MelnevoServerSettingEditor.malformedURLError.message"));
		}
	}

	private Optional<String> validateAccessKeyNotEmpty() {
		if (accessKeyPasswordField.getPassword().length == 0) {
			return Optional.of(getMessage(getClass(), "MelnevoServerSettingEditor.requiredKeyEmpty.pattern",
					getMessage(getClass(), "MelnevoServerSettingEditor.ideAccessKeyField.name")));
		}
		return Optional.empty();
	}

	private void addChangeListener(JTextField textField, Function<String, Boolean> changeListener) {
		textField.getDocument().addDocumentListener(
				new DocumentListener() {

					@Override
					public void insertUpdate(DocumentEvent e) {
						changedUpdate(e);
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						changedUpdate(e);
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
						if (changeListener.apply(textField.getText().trim())) {
							settingsChanged();
						}
					}
				}
		);
	}

	private void normalizeUrl(JBTextField textField) {
		String text = textField.getText().trim();
		URI uri;
		try {
			uri = new URI(text);
		} catch (URISyntaxException e) {
			// Do not change user-content as long as it is invalid.
			return;
		}
		if (uri.getScheme() == null || Strings.isNullOrEmpty(uri.getHost())) {
			return;
		}
		String canonicalUrl = ensurePathHasTrailingSlash(uri).toString();
		if (!canonicalUrl.equals(text)) {
			textField.setText(canonicalUrl);
		}
	}

	private static boolean isInputBlank(String input) {
		return CharMatcher.whitespace().matchesAllOf(Strings.nullToEmpty(input));
	}

	{
		// GUI initializer generated by IntelliJ IDEA GUI Designer
		// >>> IMPORTANT!! <<<
		// DO NOT EDIT OR ADD ANY CODE HERE!
		$$$setupUI$$$();
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		component = new JPanel();
		component.setLayout(new GridLayoutManager(6, 4, new Insets(0, 0, 0, 0), -1, -1));
		final JLabel label1 = new JBLabel();
		label1.setHorizontalAlignment(11);
		$$$loadLabelText$$$(label1, ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerDetailsForm.urlLabel.text"));
		component.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JLabel label2 = new JBLabel();
		label2.setHorizontalAlignment(11);
		$$$loadLabelText$$$(label2, ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerDetailsForm.usernameLabel.text"));
		component.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		usernameTextField = new JBTextField();
		component.add(usernameTextField, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(200, -1), null, null));
		urlTextField = new JBTextField();
		component.add(urlTextField, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(200, -1), null, null));
		accessKeyPasswordField = new JBPasswordField();
		accessKeyPasswordField.setEnabled(true);
		accessKeyPasswordField.setText("");
		component.add(accessKeyPasswordField, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(200, -1), null, null));
		final JLabel label3 = new JBLabel();
		label3.setHorizontalAlignment(11);
		$$$loadLabelText$$$(label3, ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerDetailsForm.ideAccessKeyLabel.text"));
		component.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		validationLabel = new JBLabel();
		validationLabel.setForeground(new Color(-65536));
		$$$loadLabelText$$$(validationLabel, ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerDetailsForm.errorLabel.text"));
		validationLabel.setVisible(false);
		component.add(validationLabel, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		validationButton = new JButton();
		$$$loadButtonText$$$(validationButton, ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerDetailsForm.validateConnectionButton.text"));
		component.add(validationButton, new GridConstraints(5, 2, 1, 2, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, 0, 0, null, null, null));
		accessKeyButton = new JButton();
		$$$loadButtonText$$$(accessKeyButton, ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerDetailsForm.ideAccessKeyButton.text"));
		component.add(accessKeyButton, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 0, 0, null, null, null));
		final Spacer spacer1 = new Spacer();
		component.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		trustAllCertificatesCheckBox = new JCheckBox();
		$$$loadButtonText$$$(trustAllCertificatesCheckBox, ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerSettingEditor.trustAllCertificatesField.name"));
		component.add(trustAllCertificatesCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		trustAllCertificatesWarningLabel = new JBLabel();
		trustAllCertificatesWarningLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
		$$$loadLabelText$$$(trustAllCertificatesWarningLabel, ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle").getString("MelnevoServerSettingEditor.trustAllCertificatesField.warning"));
		component.add(trustAllCertificatesWarningLabel, new GridConstraints(4, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 1));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return component;
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$loadLabelText$$$(JLabel component, String text) {
		StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&') {
				i++;
				if (i == text.length()) break;
				if (!haveMnemonic && text.charAt(i) != '&') {
					haveMnemonic = true;
					mnemonic = text.charAt(i);
					mnemonicIndex = result.length();
				}
			}
			result.append(text.charAt(i));
		}
		component.setText(result.toString());
		if (haveMnemonic) {
			component.setDisplayedMnemonic(mnemonic);
			component.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$loadButtonText$$$(AbstractButton component, String text) {
		StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&') {
				i++;
				if (i == text.length()) break;
				if (!haveMnemonic && text.charAt(i) != '&') {
					haveMnemonic = true;
					mnemonic = text.charAt(i);
					mnemonicIndex = result.length();
				}
			}
			result.append(text.charAt(i));
		}
		component.setText(result.toString());
		if (haveMnemonic) {
			component.setMnemonic(mnemonic);
			component.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

}
