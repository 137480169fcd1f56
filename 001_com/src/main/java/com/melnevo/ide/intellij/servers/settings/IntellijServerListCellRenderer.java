/*
 * Draws each server list entry as one reused, opaque JLabel: the text is the pair's first element
 * (the server name), and the icon comes from the state in its second element. Because the same
 * component is returned for every cell, each call resets the text, icon, foreground and
 * background.
 */
package com.melnevo.ide.intellij.servers.settings;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.intellij.servers.ServerStateIconLookup;

import icons.MelnevoIcons;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.solmerio.lib.commons.collections.Pair;

/** Cell renderer for the {@link MelnevoSettingsPage}. */
public class IntellijServerListCellRenderer extends JLabel
		implements ListCellRenderer<Pair<String, EMelnevoServerState>> {

	/** {@link Serializable}. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public IntellijServerListCellRenderer() {
		// JLabel is not opaque by default, and its background is painted only when it is opaque,
		// so without this the selection colour would not show.
		this.setOpaque(true);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends Pair<String, EMelnevoServerState>> list,
												  Pair<String, EMelnevoServerState> value, int index, boolean isSelected, boolean cellHasFocus) {
		String serverName = value.getFirst();
		EMelnevoServerState state = value.getSecond();

		setText(serverName);
		// ServerStateIconLookup switches on the state and would fail on null, so a missing state
		// gets the pending icon instead.
		if (state == null) {
			setIcon(MelnevoIcons.PENDING);
		} else {
			setIcon(ServerStateIconLookup.lookupIcon(state));
		}

		// Colours come from the list's parent rather than from the list, so unselected rows blend
		// with the surrounding panel.
		setForeground(list.getParent().getForeground());
		if (isSelected) {
			this.setBackground(list.getSelectionBackground());
		} else {
			this.setBackground(list.getParent().getBackground());
		}
		return this;
	}
}
