/*
 * Draws each server list entry as a label with the entry's URL and an icon for its state, reusing
 * one label for every row.
 */
package com.melnevo.ide.intellij.servers.settings;

import com.intellij.openapi.util.Pair;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.intellij.servers.ServerStateIconLookup;

import icons.MelnevoIcons;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A renderer for {@link JList} cells that fill the whole row, and shows an icon depending on the provided
 * {@link EMelnevoServerState}.
 */
public class IntellijServerListCellRenderer extends JLabel implements
		ListCellRenderer<Pair<MelnevoServerSettingsModel, EMelnevoServerState>> {

	/** SVUID */
	private static final long serialVersionUID = 1L;

	public IntellijServerListCellRenderer() {
		// A JLabel paints no background unless opaque, so without this the selection colour set
		// below would not show.
		setOpaque(true);
	}

	@Override
	public Component getListCellRendererComponent(
			JList<? extends Pair<MelnevoServerSettingsModel, EMelnevoServerState>> list,
			Pair<MelnevoServerSettingsModel, EMelnevoServerState> value, int index, boolean isSelected,
			boolean cellHasFocus) {
		String serverUrl = value.getFirst().getUrl();
		EMelnevoServerState state = value.getSecond();

		setText(serverUrl);
		// A null state gets the pending icon and skips the lookup.
		if (state == null) {
			setIcon(MelnevoIcons.ServerStates.PENDING);
		} else {
			setIcon(ServerStateIconLookup.lookupIcon(state));
		}

		// Colours come from the list's parent, so the list must already sit inside a container or
		// this throws.
		setForeground(list.getParent().getForeground());

		if (isSelected) {
			setBackground(list.getSelectionBackground());
		} else {
			setBackground(list.getParent().getBackground());
		}

		// The same label serves every row, so text, icon and colours must all be set again on each
		// call.
		return this;
	}
}
