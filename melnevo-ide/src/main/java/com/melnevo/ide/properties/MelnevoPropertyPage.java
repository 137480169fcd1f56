/*
 * Project property page that shows and edits the Melnevo settings kept in the project's
 * PrefixMappingRegistry. createContents builds a two-column form whose widgets depend on whether
 * the project is an ADT (ABAP) project, then restoreUIState fills them from the registry. Choosing
 * a server schedules a LoadProjectsJob, which fetches project names off the UI thread and posts
 * the combo update back through Display.asyncExec. Some widgets write to the registry as soon as
 * they change, while performOk writes the remaining fields and persists, and performCancel calls
 * the registry's restore.
 */
package com.melnevo.ide.properties;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ServerDetailsJobBase;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page that allows the user to specify some settings for the Melnevo
 * plugin.
 * 
 */
public class MelnevoPropertyPage extends PropertyPage {

	/** Text message shown in the branches list if server does not support it */
	public static final String NO_BRANCH_SUPPORT_TEXT = "This server does not support branches";

	/** Checkbox enabling Melnevo for the project */
	private Button melnevoEnabledCheckBox;

	/**
	 * Stays null for ABAP projects, because createMappingListWidget returns before creating it.
	 */
	private PrefixMappingListWidget mappingList;

	private Combo serverNameCombo;

	private Combo projectNameCombo;

	/**
	 * Stays null for ABAP projects, which is why performOk and setOverrideBranch check it before
	 * use.
	 */
	private Text overrideBranchNameTextField;

	/** Timeout data field */
	private Combo timeoutCombo;

	/** Loads the projects of a server into the project combo. */
	private class LoadProjectsJob extends ServerDetailsJobBase {

		/** Project to select after loading, may be null */
		private final String projectName;

		/**
		 * Looked up once per job, when the job is constructed.
		 */
		private final IMelnevoConnectorService connectorService;

		/** Constructor. */
		public LoadProjectsJob(MelnevoConnectionDetails serverDetails, String projectName) {
			super("Loading project list", serverDetails);
			this.projectName = projectName;
			// Obtained from the service registry when the job is built, so each scheduled job has
			// its own reference.
			connectorService = EclipseServiceRegistry.getInstance().getService(IMelnevoConnectorService.class);
		}

		/** {@inheritDoc} */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// Runs on the job's worker thread, so no widget is touched here, and a network
				// failure ends in the catch below.
				Set<String> publicProjectIds = connectorService.getProjects(serverDetails);
				// Combo order follows the set's iteration order, because no sorting is done.
				String[] projectList = publicProjectIds.stream().toArray(String[]::new);

				// Both calls post their work to the UI thread and return at once, so the job ends
				// with OK before the widgets are updated.
				setProjectsComboItems(projectList);
				setOverrideBranch();

				return Status.OK_STATUS;
			} catch (NetworkExceptionBase e) {
				LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
				// The failure is logged and also returned as an ERROR status carrying the
				// exception text.
				return new Status(IStatus.ERROR, "com.melnevo.ide", e.toString(), e);
			}
		}

		/** Sets the project combo items and selects a suitable project. */
		private void setProjectsComboItems(String[] projects) {
			// The page may have been closed while the job ran, so a disposed combo ends the
			// update.
			Display.getDefault().asyncExec(() -> {
				if (projectNameCombo.isDisposed()) {
					return;
				}
				// The current text is read before setItems replaces the list, so it can be
				// selected again afterwards.
				String previouslySelectedProject = projectNameCombo.getText();

				projectNameCombo.setItems(projects);
				// Preference order: the requested name, then the previous text, then the first
				// item; e.g. projects [a, b], requested "c", previous "b" selects "b", and
				// previous "x" selects "a".
				if (projectName != null && Arrays.asList(projects).contains(projectName)) {
					projectNameCombo.setText(projectName);
				} else if (Arrays.asList(projects).contains(previouslySelectedProject)) {
					projectNameCombo.setText(previouslySelectedProject);
				} else if (projectNameCombo.getItemCount() > 0) {
					projectNameCombo.select(0);
				}
			});
		}

		/** Fills the override branch field from the registry. */
		private void setOverrideBranch() {
			Display.getDefault().asyncExec(() -> {
				PrefixMappingRegistry registry = getRegistry();
				// The field is null for ABAP projects and may already be disposed when this
				// runnable runs.
				if (registry.getOverrideBranch() != null && overrideBranchNameTextField != null
						&& !overrideBranchNameTextField.isDisposed()) {
					overrideBranchNameTextField.setText(registry.getOverrideBranch());
				}
			});
		}
	}

	/** Manages the configured servers. */
	private final IMelnevoServerManager serverManager = EclipseServiceRegistry.getInstance()
			.getService(IMelnevoServerManager.class);

	/** Available servers */
	private final List<String> serverList = serverManager.getAllServerUrls().stream()
			.filter(serverManager::isServerEnabled).map(Object::toString).sorted()
			.collect(Collectors.toCollection(ArrayList::new));

	private Button autoProjectMapping;

	/** {@inheritDoc} */
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Two columns, filled left to right, so each label must be created just before its
		// control, and the order of these calls sets the layout.
		composite.setLayout(new GridLayout(2, false));

		Label melnevoEnabledLabel = new Label(composite, SWT.NONE);
		melnevoEnabledLabel.setText("Enable Melnevo:");
		melnevoEnabledCheckBox = createMelnevoEnabledCheckBox(composite);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(melnevoEnabledCheckBox);

		Label serverNameLabel = new Label(composite, SWT.NONE);
		serverNameLabel.setText("Server Name:");
		createServerNameCombo(composite);

		Label projectNameLabel = new Label(composite, SWT.NONE);
		projectNameLabel.setText("Project Name:");
		projectNameCombo = new Combo(composite, SWT.NONE);
		// A width hint of 50 keeps a long project name from widening the page.
		GridDataFactory.fillDefaults().hint(50, -1).applyTo(projectNameCombo);

		// At most one of these two fields is created, since one needs a non-ABAP project and the
		// other an ABAP project.
		createOverrideBranchNameField(composite);
		createSapSystemUpdateTimeoutCombo(composite);

		// The button takes a single cell, and the mapping list below spans both columns and grabs
		// the extra space.
		createTryAutoMappingButton(composite);
		createMappingListWidget(composite);
		// Must run after every widget exists, since it sets the combos and enables or disables the
		// controls.
		restoreUIState();
		return composite;
	}

	/**
	 * Builds the prefix mapping list for non-ABAP projects only.
	 */
	private void createMappingListWidget(Composite composite) {
		if (isAbap()) {
			return;
		}

		mappingList = new PrefixMappingListWidget(composite, getRegistry());
		GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(mappingList);
	}

	/**
	 * Builds the branch override label and field for non-ABAP projects only.
	 */
	private void createOverrideBranchNameField(Composite composite) {
		if (isAbap()) {
			return;
		}

		Label overrideBranchNameLabel = new Label(composite, SWT.NONE);
		overrideBranchNameLabel.setText("Override Branch Name (?):");
		overrideBranchNameLabel.setToolTipText(
				"This is the branch name for retrieving data from the Melnevo server. "
						+ "If empty, the plugin uses auto-discovery for the currently checked out branch from VCS "
						+ "with a fallback to the Melnevo default branch. If non-empty, the plugin turns off "
						+ "auto-discovery of the branch from BCS and always uses the specified branch.");
		overrideBranchNameTextField = new Text(composite, SWT.FILL | SWT.BORDER);
		GridDataFactory.fillDefaults().hint(50, -1).applyTo(overrideBranchNameTextField);
	}

	/**
	 * Builds the SAP timeout combo for ABAP projects only.
	 */
	private void createSapSystemUpdateTimeoutCombo(Composite parent) {
		if (!isAbap()) {
			return;
		}
		Label timeoutComboLabel = new Label(parent, SWT.NONE);
		timeoutComboLabel.setText("SAP system update timeout (s):");
		timeoutComboLabel.setToolTipText(
				"The Eclipse plugin supports fetching findings of recently activated code, that is not yet known to the Melnevo server. "
						+ "Therefore, the plugin initiates an update process of all relevant Melnevo projects and waits until all projects have been updated before fetching findings. "
						+ "This parameter specifies the time in seconds the plugin waits for a successful update. "
						+ "When the update process could not finish before this timeout, a warning appears indicating that the findings might be outdated.");

		timeoutCombo = new Combo(parent, SWT.NONE);
		// Preset values in seconds, but the combo is editable, so other numbers can be typed.
		timeoutCombo.setItems(IntStream.of(1, 3, 5, 10, 20, 30, 60, 90, 120, 180, 300, 600)
				.mapToObj(Integer::toString).toArray(String[]::new));
		// Shows the stored timeout even when it is not one of the preset values.
		timeoutCombo.setText(Integer.toString(getRegistry().getMelnevoSapSyncTimeout()));

		GridDataFactory.fillDefaults().hint(50, -1).applyTo(timeoutCombo);
		timeoutCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Stored in the registry at once, not in performOk; typed text is only picked
					// up on Enter, through widgetDefaultSelected.
					getRegistry().setMelnevoSapSyncTimeout(Integer.parseInt(timeoutCombo.getText()));
				} catch (NumberFormatException e) {
					// Text that is not a whole number is not stored.
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Pressing Enter in the combo's text is handled like picking an item.
				widgetSelected(event);
			}
		});
	}

	/** Adds the auto project mapping button */
	private void createTryAutoMappingButton(Composite parent) {
		if (isAbap()) {
			return;
		}

		// Stays null for ABAP projects.
		autoProjectMapping = new Button(parent, SWT.NONE);
		autoProjectMapping.setText("Automatically configure Melnevo");
		autoProjectMapping.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doAutoMapping();
			}
		});
	}

	/** Creates the server combo, which reloads the projects on selection. */
	private void createServerNameCombo(Composite parent) {
		serverNameCombo = new Combo(parent, SWT.NONE);
		// serverList holds only enabled servers, as strings, sorted, and is built when the page
		// object is created.
		serverNameCombo.setItems(serverList.toArray(new String[0]));
		GridDataFactory.fillDefaults().hint(50, -1).applyTo(serverNameCombo);
		serverNameCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Null means no project is requested, so the previous text or the first project is
				// selected.
				loadProjects(null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
		});
	}

	/**
	 * restore the state of the UI from the registry
	 */
	private void restoreUIState() {
		boolean melnevoEnabled = getRegistry().isMelnevoEnabled();
		melnevoEnabledCheckBox.setSelection(melnevoEnabled);
		// Disables or enables the other controls to match the checkbox.
		setEnabled(melnevoEnabled);

		String serverName = getRegistry().getMelnevoServer();
		if (serverName != null) {
			serverNameCombo.setText(serverName);
		} else {
			// With an empty server list this selects nothing, because SWT ignores an out-of-range
			// index.
			serverNameCombo.select(0);
		}

		// Every call to restoreUIState, including those from the checkbox and from auto-mapping,
		// schedules a new project load.
		loadProjects(getRegistry().getMelnevoProject());
	}

	/** Loads the projects of the selected server in the background. */
	private void loadProjects(String projectName) {
		// Returns early when no details are found for the combo text, which leaves the registry
		// and the project combo unchanged.
		MelnevoConnectionDetails serverDetails = ServerDetailsJobBase.getServerDetails(serverNameCombo.getText());
		if (serverDetails == null) {
			return;
		}
		// The server is written to the registry when projects are loaded, before OK is pressed.
		getRegistry().setMelnevoServer(serverNameCombo.getText());
		new LoadProjectsJob(serverDetails, projectName).schedule();
	}

	/** creates the enabled checkbox */
	private Button createMelnevoEnabledCheckBox(Composite parent) {
		Button checkBox = new Button(parent, SWT.CHECK);
		checkBox.setText("Enable Melnevo for this project");
		checkBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Writes the new value first, because restoreUIState reads it back from the
				// registry to enable the controls and reload projects.
				getRegistry().setMelnevoEnabled(((Button) event.getSource()).getSelection());
				restoreUIState();
			}
		});
		return checkBox;
	}

	/**
	 * Performs the auto-mapping.
	 */
	private void doAutoMapping() {
		IProject project = getElement().getAdapter(IProject.class);
		// The combos' current text is handed over as the starting server and project.
		AutoMapping autoMapper = new AutoMapping(project, serverNameCombo.getText(), projectNameCombo.getText());

		autoMapper.tryAutoMapping(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// Refreshes the form from the registry once the mapping job is done, which also
				// reloads the project list.
				restoreUIState();
				// Null for ABAP projects
				if (mappingList != null) {
					mappingList.refresh();
				}
			}
		});
		// Melnevo is enabled whether or not the mapping succeeds.
		getRegistry().setMelnevoEnabled(true);
	}

	/** Checks whether this page is for ABAP content, not Java. */
	private boolean isAbap() {
		// Decided from the project's ADT nature, and called on each widget-building step, so one
		// page has one consistent answer.
		return AdtUtils.isAdtProject(getProject());
	}

	/** Enabled/disables the page contents. */
	private void setEnabled(boolean enabled) {
		// The two combos always exist, and the other controls depend on the project type, so they
		// go through the null check.
		serverNameCombo.setEnabled(enabled);
		projectNameCombo.setEnabled(enabled);
		setEnabledIfPresent(mappingList, enabled);
		setEnabledIfPresent(autoProjectMapping, enabled);
		setEnabledIfPresent(overrideBranchNameTextField, enabled);
		setEnabledIfPresent(timeoutCombo, enabled);
	}

	/**
	 * Like {@link Control#setEnabled(boolean)} but does not fail if the control
	 * is null.
	 */
	private static <T extends Control> void setEnabledIfPresent(T control, boolean enabled) {
		// Null means the control was not built for this project type.
		if (control != null) {
			control.setEnabled(enabled);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean performOk() {
		PrefixMappingRegistry registry = getRegistry();

		registry.setMelnevoEnabled(melnevoEnabledCheckBox.getSelection());
		registry.setMelnevoServer(serverNameCombo.getText());
		registry.setMelnevoProject(projectNameCombo.getText());

		// "master" is used only when the field does not exist (ABAP projects); an empty field on
		// other projects stores an empty branch.
		String branch = "master";
		if (overrideBranchNameTextField != null) {
			branch = overrideBranchNameTextField.getText();
		}
		registry.setOverrideBranch(branch);

		// Persisted only after every setter above has run.
		registry.persist();

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean performCancel() {
		// Returns true, so the dialog always closes.
		getRegistry().restore();
		return true;
	}

	/**
	 * Looks the registry up by project on each call instead of caching it.
	 */
	private PrefixMappingRegistry getRegistry() {
		return PrefixMappingRegistry.getInstance(getProject());
	}

	private IProject getProject() {
		// Throws NullPointerException if the page element does not adapt to an IProject.
		return Objects.requireNonNull(getElement().getAdapter(IProject.class));
	}
}
