package com.melnevo.ide.prefs;

import com.melnevo.ide.EclipseUtils;
import com.melnevo.ide.client.EMelnevoServerStatus;
import com.melnevo.ide.client.IMelnevoServerStatusChangeListener;
import com.melnevo.ide.client.NamedServerDetails;
import com.melnevo.ide.client.MelnevoConnectionRegistry;
import com.melnevo.ide.client.MelnevoServerStatus;
import com.melnevo.ide.findings.view.FindingsMarkerView;
import com.melnevo.ide.ui.images.EMelnevoImage;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.ide.commons.ui.jface.CRUDListWidget;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A list of all Melnevo servers with the possibility to edit it
 */
class ServerDetailsList extends CRUDListWidget<NamedServerDetails>
		implements IMelnevoServerStatusChangeListener {
	/**
	 * Registers this widget with the shared status singleton; dispose() must remove it again, or
	 * the singleton keeps calling a disposed widget.
	 */
	public ServerDetailsList(Composite parent) {
		super(parent);

		addColumn("Name");
		addColumn("URL");
		addColumn("Username");
		addColumn("Status");

		setContentProvider(new MelnevoConnectionRegistryContentProvider());
		setLabelProvider(new MelnevoConnectionLabelProvider());
		// The content provider casts its input to MelnevoConnectionRegistry, so the input must
		// stay the registry singleton.
		setInput(getRegistry());
		MelnevoServerStatus.getInstance().addStatusChangeListener(this);
	}

	@Override
	public void dispose() {
		// Undoes the listener registration from the constructor before the widget itself is
		// disposed.
		MelnevoServerStatus.getInstance().removeStatusChangeListener(this);
		super.dispose();
	}

	/**
	 * Drops every temporary add, edit and delete by restoring the persisted server list.
	 */
	protected void revertChanges() {
		getRegistry().restoreServers();
	}

	protected void persistTemporaryChanges() {
		getRegistry().persistServers();
	}

	@Override
	protected void add() {
		// A null result means the dialog was cancelled, and the registry stays unchanged.
		NamedServerDetails server = EclipseUtils.openServerDetailsDialog("Add new Melnevo Server");
		if (server != null) {
			getRegistry().putServerTemporarily(server.getSymbolicName(), server);
		}
	}

	@Override
	protected void edit(NamedServerDetails selectedElement) {
		ServerDetailsDialog dialog = new ServerDetailsDialog(getShell(), selectedElement.getSymbolicName(),
				selectedElement.getUrl(), selectedElement.getUsername(), selectedElement.getPassword(),
				selectedElement.isEnabled(), selectedElement.isTrustAllCertificates(), "Edit Melnevo Server");
		if (dialog.open() == Window.OK) {
			// The old entry is removed before the new one is put because the dialog may rename the
			// server. Without this, a renamed server would stay listed under its old name as well.
			getRegistry().removeServerTemporarily(selectedElement.getSymbolicName());
			NamedServerDetails serverDetails = createServerDetailsFromDialog(dialog);
			getRegistry().putServerTemporarily(dialog.getServerName(), serverDetails);
		}
	}

	/** Creates server details by fields entered the {@link ServerDetailsDialog}. */
	private static NamedServerDetails createServerDetailsFromDialog(ServerDetailsDialog dialog) {
		return new NamedServerDetails(dialog.getServerName(), dialog.getServerUrl(),
				dialog.getUsername(), dialog.getPassword(), dialog.isEnabled(), dialog.isTrustAllCertificates());
	}

	@Override
	protected void delete(NamedServerDetails selectedElement) {
		boolean deleteConfirmed = MessageDialog.openConfirm(getShell(), "Delete Melnevo Server",
				MessageFormat.format("Really delete ‘{0}’?", selectedElement.getSymbolicName()));
		if (deleteConfirmed) {
			getRegistry().removeServerTemporarily(selectedElement.getSymbolicName());
		}
	}

	private static MelnevoConnectionRegistry getRegistry() {
		return MelnevoConnectionRegistry.getInstance();
	}

	/**
	 * Only the temporary server list is emptied; it is saved on OK and restored on Cancel. The
	 * refresh redraws the table from the emptied registry.
	 */
	protected void clear() {
		getRegistry().removeAllServersTemporarily();
		super.refresh();
	}

	@Override
	public void statusChanged() {
		// Any change of a server's status clears the error message shown in the findings view.
		FindingsMarkerView.removeErrorMessage();
	}

	/** Provides the infos of multiple Melnevo servers */
	private static class MelnevoConnectionRegistryContentProvider implements IStructuredContentProvider {
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// ignore
		}

		@Override
		public void dispose() {
			// ignore
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return getNamedServers((MelnevoConnectionRegistry) inputElement).toArray();
		}

		/** Gets all {@link NamedServerDetails} sorted by symbolic name */
		private static List<NamedServerDetails> getNamedServers(MelnevoConnectionRegistry registry) {
			// Sorted by plain String order, which is case-sensitive, so "Zeta" comes before
			// "alpha". A null symbolic name would make the comparator throw.
			return registry.getAllServers().values().stream()
					.sorted(Comparator.comparing(NamedServerDetails::getSymbolicName)).collect(Collectors.toList());
		}
	}

	/** The column labels of a single Melnevo server */
	private static class MelnevoConnectionLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * Images made through this manager are owned by it and freed in dispose(), so callers must
		 * not dispose them.
		 */
		private final ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			// Index 3 is the "Status" column added in the constructor, and it is the only column
			// with an icon.
			if (columnIndex == 3) {
				String symbolicName = ((NamedServerDetails) element).getSymbolicName();
				// A server without any known status is drawn with the disabled icon.
				EMelnevoServerStatus status = MelnevoServerStatus.getInstance().getStatus(symbolicName)
						.orElse(EMelnevoServerStatus.DISABLED);
				switch (status) {
				case REACHABLE:
					return resourceManager.createImage(EMelnevoImage.REACHABLE.getImageDescriptor());
				case UNREACHABLE:
					return resourceManager.createImage(EMelnevoImage.UNREACHABLE.getImageDescriptor());
				case TEMPORARILY_DISABLED:
					return resourceManager.createImage(EMelnevoImage.MIXED.getImageDescriptor());
				default:
					return resourceManager.createImage(EMelnevoImage.DISABLED.getImageDescriptor());
				}
			} else {
				return null;
			}
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			NamedServerDetails serverDetails = (NamedServerDetails) element;

			switch (columnIndex) {
			case 0:
				return serverDetails.getSymbolicName();
			case 1:
				return serverDetails.getUrl();
			case 2:
				return serverDetails.getUsername();
			case 3:
				// The status column shows only its icon and no text.
				return null;
			default:
				// The constructor adds just four columns, so any other index is an error.
				throw new IndexOutOfBoundsException("Invalid column index: " + columnIndex);
			}
		}

		@Override
		public void dispose() {
			resourceManager.dispose();
		}
	}
}
