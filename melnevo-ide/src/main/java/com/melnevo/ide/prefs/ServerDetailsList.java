package com.melnevo.ide.prefs;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.ui.images.EMelnevoImage;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A list of all Melnevo servers with the possibility to edit it
 */
class ServerDetailsList extends CRUDListWidget<MelnevoServerCredentials> implements IServerStateChangeListener {

	/** The server manager that keeps the servers in secure storage. */
	private final IMelnevoServerManager serverManager = EclipseServiceRegistry.getInstance()
			.getService(IMelnevoServerManager.class);

	/** The servers shown, with the changes not yet persisted, by server URL. */
	private final Map<URI, MelnevoServerCredentials> servers = new LinkedHashMap<>();
	/**
	 * Registers this widget with the server state broadcast service; a dispose listener removes it again, or
	 * the service keeps calling a disposed widget.
	 */
	public ServerDetailsList(Composite parent) {
		super(parent);

		addColumn("Name");
		addColumn("URL");
		addColumn("Username");
		addColumn("Status");

		setContentProvider(new MelnevoConnectionRegistryContentProvider());
		setLabelProvider(new MelnevoConnectionLabelProvider());
		revertChanges();
		// The content provider casts its input to the map of servers, so the input must stay that map.
		setInput(servers);
		getBroadcastService().addListener(this);
		// Undoes the listener registration when the widget is disposed, also along with its dialog, which
		// disposes its children without calling their dispose().
		addDisposeListener(event -> getBroadcastService().removeListener(this));
	}

	/**
	 * Drops every temporary add, edit and delete by restoring the persisted server list.
	 */
	protected void revertChanges() {
		servers.clear();
		serverManager.getAllServerUrls().forEach(
				url -> serverManager.getCredentials(url).ifPresent(credentials -> servers.put(url, credentials)));
	}

	protected void persistTemporaryChanges() {
		serverManager.getAllServerUrls().stream().filter(url -> !servers.containsKey(url))
				.forEach(serverManager::removeCredentials);
		servers.values().forEach(serverManager::storeCredentials);
	}

	@Override
	protected void add() {
		// A null result means the dialog was cancelled, and the registry stays unchanged.
		ServerDetailsDialog.openForNewCredentials(getShell(), servers.keySet())
				.ifPresent(server -> servers.put(server.getServerUrl(), server));
	}

	@Override
	protected void edit(MelnevoServerCredentials selectedElement) {
		List<URI> otherServerUrls = servers.keySet().stream()
				.filter(url -> !url.equals(selectedElement.getServerUrl())).toList();
		ServerDetailsDialog.openForEditing(getShell(), selectedElement, otherServerUrls).ifPresent(server -> {
			// The old entry is removed before the new one is put because the dialog may change the
			// URL. Without this, a changed server would stay listed under its old URL as well.
			servers.remove(selectedElement.getServerUrl());
			servers.put(server.getServerUrl(), server);
		});
	}

	@Override
	protected void delete(MelnevoServerCredentials selectedElement) {
		boolean deleteConfirmed = MessageDialog.openConfirm(getShell(), "Delete Melnevo Server",
				MessageFormat.format("Really delete ‘{0}’?", selectedElement.getServerUrl()));
		if (deleteConfirmed) {
			servers.remove(selectedElement.getServerUrl());
		}
	}

	private static IServerStateBroadcastService getBroadcastService() {
		return EclipseServiceRegistry.getInstance().getService(IServerStateBroadcastService.class);
	}

	/**
	 * Only the temporary server list is emptied; it is saved on OK and restored on Cancel. The
	 * refresh redraws the table from the emptied registry.
	 */
	protected void clear() {
		servers.clear();
		super.refresh();
	}

	@Override
	public void stateChanged(URI serverUri, EMelnevoServerState state) {
		// The status column shows the new state.
		getDisplay().asyncExec(() -> {
			if (!isDisposed()) {
				refresh();
			}
		});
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
			@SuppressWarnings("unchecked")
			Map<URI, MelnevoServerCredentials> servers = (Map<URI, MelnevoServerCredentials>) inputElement;
			return getNamedServers(servers).toArray();
		}

		/** Gets all servers sorted by URL */
		private static List<MelnevoServerCredentials> getNamedServers(Map<URI, MelnevoServerCredentials> servers) {
			// Sorted by plain String order of the URLs, which is case-sensitive.
			return servers.values().stream()
					.sorted(Comparator.comparing(server -> server.getServerUrl().toString()))
					.collect(Collectors.toList());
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
				URI serverUrl = ((MelnevoServerCredentials) element).getServerUrl();
				// A server without any known state is drawn with the disabled icon.
				EMelnevoServerState state = getBroadcastService().getServerState(serverUrl).orElse(null);
				if (state == EMelnevoServerState.REACHABLE) {
					return resourceManager.createImage(EMelnevoImage.REACHABLE.getImageDescriptor());
				}
				if (state == null) {
					return resourceManager.createImage(EMelnevoImage.DISABLED.getImageDescriptor());
				}
				return resourceManager.createImage(EMelnevoImage.UNREACHABLE.getImageDescriptor());
			} else {
				return null;
			}
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			MelnevoServerCredentials serverDetails = (MelnevoServerCredentials) element;

			switch (columnIndex) {
			case 0:
				return serverDetails.getServerUrl().getHost();
			case 1:
				return serverDetails.getServerUrl().toString();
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
