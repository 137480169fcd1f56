/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.table.JBTable, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.table;

import com.intellij.util.ui.StatusText;

import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;

/** A table that shows a text when empty and can paint busy. */
public class JBTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final StatusText emptyText = new StatusText(this);
	private boolean paintBusy;

	/** Creates an empty table. */
	public JBTable() {
	}

	/** Creates a table of the model. */
	public JBTable(TableModel model) {
		super(model);
	}

	/** The text shown when empty. */
	public @NotNull StatusText getEmptyText() {
		return emptyText;
	}

	/** Whether a busy state is shown. */
	public void setPaintBusy(boolean paintBusy) {
		this.paintBusy = paintBusy;
		repaint();
	}

	/** Whether busy. */
	public boolean isPaintBusy() {
		return paintBusy;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (getRowCount() == 0) {
			emptyText.paint(g);
		}
	}
}
