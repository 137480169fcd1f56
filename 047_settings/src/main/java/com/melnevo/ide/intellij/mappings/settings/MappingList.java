package com.melnevo.ide.intellij.mappings.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.ui.AncestorListenerAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.melnevo.ide.commons.client.tasks.FetchProjectsTask;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.tasks.PrefixMappingTask;
import com.melnevo.ide.commons.mappings.tasks.MelnevoMappingException;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskCallback;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.swing.MappingTableModel;
import com.melnevo.ide.intellij.model.IntellijIDEProject;
import com.melnevo.ide.intellij.plugin.util.TasksCallbacks;
import com.melnevo.ide.intellij.util.ui.I18nUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

public class MappingList {

	private final IIDEProject ideProject;
	private final IDEProjectSettings ideProjectSettings;
	private JComponent component;
	private JBCheckBox checkBoxEnableMelnevo;
	private JComboBox<String> comboBoxServer;
	private JComboBox<String> comboBoxProject;
	private JPanel mappingPanel;
	private JTable mappingTable;
	private JBLabel labelError;
	private JButton btnCreatePrefixes;
	private String selectedServer;

	private List<PrefixMapping> mappings = new ArrayList<>();
	private boolean modified = false;

	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	private final IMelnevoServerManager serverManager;
	private final IIDEProjectSettingsService projectSettingsService;

	MappingList(Project project) {
		ideProject = new IntellijIDEProject(project);
		serviceRegistry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		projectSettingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
		ideProjectSettings = projectSettingsService.getSettings(ideProject);

		$$$setupUI$$$();
		createUIComponents();
	}

	private void createUIComponents() {

		mappingTable = new JBTable();
		mappingTable.setColumnSelectionAllowed(false);
		mappingTable.setRowSelectionAllowed(true);
		ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(mappingTable);
		toolbarDecorator.setAddAction(anActionButton -> add());
		toolbarDecorator.setEditAction(anActionButton -> edit());
		toolbarDecorator.setRemoveAction(anActionButton -> remove());
		mappingPanel.add(toolbarDecorator.createPanel(), BorderLayout.CENTER);

		prefillUI();
		hookListenersServerProjectSettings();
		btnCreatePrefixes.addActionListener(e -> autoCreatePrefixMappings());
	}

	/** Fills the server names in the server view from what is configured in the {@link IMelnevoServerManager}. */
	private void fillServerNames() {
		ApplicationManager.getApplication().invokeLater(
				() -> comboBoxServer
						.setModel(new StringComboBoxModel(serverManager.getServerNames(), selectedServer)),
				ModalityState.any());
	}

	private void autoCreatePrefixMappings() {
		clearStatus();
		String serverName = getSelectedServer();
		String melnevoProject = getSelectedProject();

		if (serverName == null || melnevoProject == null) {
			indicateStatus(
					I18nUtils.getMessage(getClass(), "MappingList.currentOperationStatus.noServerOrProject"), true);
			return;
		}

		indicateStatus(I18nUtils.getMessage(getClass(), "MappingList.currentOperationStatus.computingMappings"),
				false);
		taskExecutor.execute(new PrefixMappingTask(serviceRegistry, ideProject, serverName, melnevoProject,
				TasksCallbacks.invokedLater(new ITaskCallback<List<PrefixMapping>>() {
					@Override
					public void success(List<PrefixMapping> newMappings) {
						modified = true;
						mappings = newMappings;
						refreshMappingList();
						indicateStatus(
								I18nUtils.getMessage(MappingList.class,
										"MappingList.currentOperationStatus.computingMappingsSuccess"),
								false);
					}

					@Override
					public void error(Throwable e) {
						if (e instanceof MelnevoMappingException) {
							indicateStatus(e.getMessage(), true);
						} else {
							indicateStatus(I18nUtils.getMessage(MappingList.class,
									"MappingList.currentOperationStatus.computingMappingsFail"), true);
						}
					}
				}, ModalityState.any())));
	}

	private void hookListenersServerProjectSettings() {
		checkBoxEnableMelnevo.addActionListener(e -> modified = true);
		comboBoxServer.addAncestorListener(new AncestorListenerAdapter() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				fillServerNames();
			}
		});
		comboBoxServer.addActionListener(e -> {
			modified = true;
			labelError.setVisible(false);
			comboBoxProject.setModel(new StringComboBoxModel(Collections.emptyList(), null));
			selectedServer = (String) comboBoxServer.getSelectedItem();
			if (selectedServer != null) {
				reloadProjects(selectedServer, null);
			}
		});
		comboBoxProject.addActionListener(e -> modified = true);
	}

	/** Clears all user inputs on the UI. */
	void clearUIInputs() {
		checkBoxEnableMelnevo.setSelected(false);
		comboBoxProject.setSelectedItem(null);
		comboBoxServer.setSelectedItem(null);
		mappings = new ArrayList<>();
		mappingTable.setModel(new MappingTableModel(CollectionUtils.emptyList()));
	}

	/**
	 * Prefills the UI based on what is persisted in the settings. Also does a couple of things in the background to
	 * ensure that initially all dependent data (like the list of projects) is consistent.
	 */
	private void prefillUI() {
		if (ideProjectSettings == null) {
			return;
		}
		checkBoxEnableMelnevo.setSelected(ideProjectSettings.isMelnevoEnabled());
		mappings = new ArrayList<>(ideProjectSettings.getMappings());
		selectedServer = ideProjectSettings.getMelnevoServer();

		// fill server names, always valid, results from serverManager
		fillServerNames();

		// we can't show the selected project here, as we might fetch it from the server and
		// the project list will be replaced later on, so we want to preselect it later
		reloadProjects(selectedServer, ideProjectSettings.getMelnevoProject());

		// refresh list
		refreshMappingList();
		modified = false;
	}

	public JComponent getComponent() {
		return component;
	}

	/** Refreshes the UI list of {@link #mappings}. */
	private void refreshMappingList() {
		mappingTable.setModel(new MappingTableModel(CollectionUtils.asUnmodifiable(mappings)));
	}

	/** Resets status to normal. */
	private void clearStatus() {
		labelError.setText("");
		labelError.setVisible(false);
	}

	/** Publishes a status to the UI. The status is denoted by the given message, and whether it is an error or not. */
	private void indicateStatus(String message, boolean isError) {
		JBColor color;
		if (isError) {
			color = JBColor.RED;
		} else {
			color = JBColor.GRAY;
		}

		labelError.setText(message);
		labelError.setForeground(color);
		labelError.setVisible(true);
	}

	/**
	 * Fetches the projects available on the Melnevo instance asynchronously, and sets it in the GUI. If a preselect
	 * project string is provided, will try to reset the selection after the project was refreshed.
	 */
	private void reloadProjects(String selectedServer, String selectedProject) {
		indicateStatus(I18nUtils.getMessage(getClass(), "MappingList.currentOperationStatus.retrievingProject"),
				false);
		taskExecutor.execute(new FetchProjectsTask(serviceRegistry, selectedServer,
				TasksCallbacks.invokedLater(new ITaskCallback<List<String>>() {
					@Override
					public void success(List<String> projects) {
						updateProjectList(CollectionUtils.asUnmodifiable(projects), selectedProject);
					}

					@Override
					public void error(Throwable exception) {
						updateProjectList(CollectionUtils.emptyList(), selectedProject);
						indicateStatus(I18nUtils.getMessage(MappingList.class,
								"MappingList.currentOperationStatus.noConnection"), true);
					}
				}, ModalityState.any())));
	}

	private void updateProjectList(UnmodifiableList<String> projects, String selectedProject) {
		if (selectedProject == null && !projects.isEmpty()) {
			selectedProject = projects.get(0);
		}
		StringComboBoxModel model = new StringComboBoxModel(projects, selectedProject);
		comboBoxProject.setModel(model);
		clearStatus();
	}

	/** Shows a modal dialog to add a new mapping. */
	private void add() {
		PrefixMappingDetailsDialog.showAddMappingDialog(component, mappings).ifPresent(mappingToAdd -> {
			mappings.add(mappingToAdd);
			refreshMappingList();
			modified = true;
		});
	}

	/** Shows a modal dialog to edit an existing mapping. */
	private void edit() {
		int mappingIndex = mappingTable.getSelectedRow();
		if (mappingIndex == -1) {
			return;
		}

		String localPrefix = (String) mappingTable.getValueAt(mappingIndex, 0);
		String melnevoPrefix = (String) mappingTable.getValueAt(mappingIndex, 1);
		PrefixMapping editedMapping = new PrefixMapping(localPrefix, melnevoPrefix);

		PrefixMappingDetailsDialog.showEditMappingDialog(component, mappings, editedMapping)
				.ifPresent(mappingToUpdate -> {
					mappings.set(mappingIndex, mappingToUpdate);
					refreshMappingList();
					modified = true;
				});
	}

	/** Removes the selected mappings. */
	private void remove() {
		if (mappingTable.getSelectedRow() == -1) {
			return;
		}
		int[] selection = mappingTable.getSelectedRows();
		Arrays.sort(selection);
		for (int i = selection.length - 1; i >= 0; i--) {
			mappings.remove(selection[i]);
		}
		modified = true;
		refreshMappingList();
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	boolean isMelnevoEnabled() {
		return checkBoxEnableMelnevo.isSelected();
	}

	String getSelectedServer() {
		return (String) comboBoxServer.getSelectedItem();
	}

	String getSelectedProject() {
		return (String) comboBoxProject.getSelectedItem();
	}

	public UnmodifiableList<PrefixMapping> getMappings() {
		return CollectionUtils.asUnmodifiable(mappings);
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT edit this method OR call it in your
	 * code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		JPanel panel1 = new JPanel();
		component = panel1;
		panel1.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		final JPanel panel2 = new JPanel();
		mappingPanel = panel2;
		panel2.setLayout(new BorderLayout(0, 0));
		panel1.add(panel2, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		final JBLabel jBLabel1 = new JBLabel();
		labelError = jBLabel1;
		jBLabel1.setForeground(new Color(-65536));
		jBLabel1.setIcon(new ImageIcon(getClass().getResource("/actions/lightning.png")));
		jBLabel1.setText("Error");
		jBLabel1.setVisible(false);
		panel1.add(jBLabel1, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, 20), null));
		final JComboBox comboBox1 = new JComboBox();
		comboBoxProject = comboBox1;
		panel1.add(comboBox1, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, -1), new Dimension(-1, 26), new Dimension(300, -1)));
		final JComboBox comboBox2 = new JComboBox();
		comboBoxServer = comboBox2;
		comboBox2.setModel(new DefaultComboBoxModel());
		panel1.add(comboBox2, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, -1), new Dimension(-1, 26), new Dimension(300, -1)));
		final JBLabel jBLabel2 = new JBLabel();
		this.$$$loadLabelText$$$(jBLabel2, ResourceBundle.getBundle("com/melnevo/ide/intellij/mappings/settings/bundle").getString("ProjectSettingsPanel.serverLabel.text"));
		panel1.add(jBLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 26), null, new Dimension(-1, 26)));
		final JBLabel jBLabel3 = new JBLabel();
		this.$$$loadLabelText$$$(jBLabel3, ResourceBundle.getBundle("com/melnevo/ide/intellij/mappings/settings/bundle").getString("ProjectSettingsPanel.projectLabel.text"));
		panel1.add(jBLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 26), null, new Dimension(-1, 26)));
		final JBCheckBox jBCheckBox1 = new JBCheckBox();
		checkBoxEnableMelnevo = jBCheckBox1;
		jBCheckBox1.setHorizontalAlignment(2);
		jBCheckBox1.setHorizontalTextPosition(11);
		this.$$$loadButtonText$$$(jBCheckBox1, ResourceBundle.getBundle("com/melnevo/ide/intellij/mappings/settings/bundle").getString("ProjectSettingsPanel.enableMelnevoCheckBox.text"));
		panel1.add(jBCheckBox1, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JButton jButton1 = new JButton();
		btnCreatePrefixes = jButton1;
		this.$$$loadButtonText$$$(jButton1, ResourceBundle.getBundle("com/melnevo/ide/intellij/mappings/settings/bundle").getString("ProjectSettingsPanel.autoCreateMappingsButton.text"));
		panel1.add(jButton1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final ButtonGroup buttonGroup1;
		buttonGroup1 = new ButtonGroup();
	}

	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$() {
		return component;
	}

	/**
	 * @param labelText Label text
	 * @noinspection ALL
	 */
	private void $$$loadLabelText$$$(JLabel component, String labelText) {
		StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		for (int i = 0; i < labelText.length(); i++) {
			if (labelText.charAt(i) == '&') {
				i++;
				if (i == labelText.length()) {
					break;
				}
				if (!haveMnemonic && labelText.charAt(i) != '&') {
					haveMnemonic = true;
					mnemonic = labelText.charAt(i);
					mnemonicIndex = result.length();
				}
			}
			result.append(labelText.charAt(i));
		}
		component.setText(result.toString());
		if (haveMnemonic) {
			component.setDisplayedMnemonic(mnemonic);
			component.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

	/**
	 * @param buttonText Button text
	 * @noinspection ALL
	 */
	private void $$$loadButtonText$$$(AbstractButton component, String buttonText) {
		StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		for (int i = 0; i < buttonText.length(); i++) {
			if (buttonText.charAt(i) == '&') {
				i++;
				if (i == buttonText.length()) {
					break;
				}
				if (!haveMnemonic && buttonText.charAt(i) != '&') {
					haveMnemonic = true;
					mnemonic = buttonText.charAt(i);
					mnemonicIndex = result.length();
				}
			}
			result.append(buttonText.charAt(i));
		}
		component.setText(result.toString());
		if (haveMnemonic) {
			component.setMnemonic(mnemonic);
			component.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

}
