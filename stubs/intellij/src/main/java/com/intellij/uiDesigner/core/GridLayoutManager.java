/*
 * Stand-in for the IntelliJ Platform class com.intellij.uiDesigner.core.GridLayoutManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * The UI designer's grid layout. The stand-in maps each {@link GridConstraints} onto
 * {@link GridBagConstraints} and lets {@link GridBagLayout} lay out: cells that want to grow get
 * weight, the fill and anchor carry over, and the preferred size (if given) is kept.
 */
public class GridLayoutManager implements LayoutManager2 {

	/**
	 * Lays out by way of a GridBagLayout: each GridConstraints becomes a GridBagConstraints, a
	 * grow policy gives weight 1, the gaps become halved insets around every cell, and the margin
	 * is added only to the preferred and minimum sizes.
	 */
	private static final int DEFAULT_GAP = 5;

	private final GridBagLayout delegate = new GridBagLayout();
	private final Insets margin;
	private final int hGap;
	private final int vGap;

	/** Creates a grid of rows and columns. */
	public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
		this(rowCount, columnCount, margin, hGap, vGap, false, false);
	}

	/** Creates a grid of rows and columns; the same-size flags are not modelled. */
	public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap,
			boolean sameSizeHorizontally, boolean sameSizeVertically) {
		// The same-size flags are dropped here, unlike the platform class, which gives columns
		// equal widths or rows equal heights when they are set.
		this.margin = margin == null ? new Insets(0, 0, 0, 0) : margin;
		this.hGap = hGap < 0 ? DEFAULT_GAP : hGap;
		this.vGap = vGap < 0 ? DEFAULT_GAP : vGap;
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		if (!(constraints instanceof GridConstraints c)) {
			throw new IllegalArgumentException("GridConstraints expected: " + constraints);
		}
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = c.myColumn;
		gbc.gridy = c.myRow;
		gbc.gridwidth = c.myColSpan;
		gbc.gridheight = c.myRowSpan;
		gbc.weightx = (c.myHSizePolicy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1.0 : 0.0;
		gbc.weighty = (c.myVSizePolicy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1.0 : 0.0;
		gbc.fill = switch (c.myFill) {
			case GridConstraints.FILL_HORIZONTAL -> GridBagConstraints.HORIZONTAL;
			case GridConstraints.FILL_VERTICAL -> GridBagConstraints.VERTICAL;
			case GridConstraints.FILL_BOTH -> GridBagConstraints.BOTH;
			default -> GridBagConstraints.NONE;
		};
		gbc.anchor = toGridBagAnchor(c.myAnchor);
		gbc.insets = new Insets(vGap / 2, hGap / 2 + c.myIndent * 10, vGap / 2, hGap / 2);
		// A preferred size from the constraints is written onto the component itself, whereas the
		// platform keeps it in the constraints.
		if (c.myPreferredSize != null && comp instanceof javax.swing.JComponent jComponent) {
			Dimension preferred = jComponent.getPreferredSize();
			jComponent.setPreferredSize(new Dimension(c.myPreferredSize.width >= 0 ? c.myPreferredSize.width : preferred.width,
					c.myPreferredSize.height >= 0 ? c.myPreferredSize.height : preferred.height));
		}
		delegate.addLayoutComponent(comp, gbc);
	}

	private static int toGridBagAnchor(int anchor) {
		boolean north = (anchor & GridConstraints.ANCHOR_NORTH) != 0;
		boolean south = (anchor & GridConstraints.ANCHOR_SOUTH) != 0;
		boolean east = (anchor & GridConstraints.ANCHOR_EAST) != 0;
		boolean west = (anchor & GridConstraints.ANCHOR_WEST) != 0;
		if (north) {
			return west ? GridBagConstraints.NORTHWEST : east ? GridBagConstraints.NORTHEAST : GridBagConstraints.NORTH;
		}
		if (south) {
			return west ? GridBagConstraints.SOUTHWEST : east ? GridBagConstraints.SOUTHEAST : GridBagConstraints.SOUTH;
		}
		return west ? GridBagConstraints.WEST : east ? GridBagConstraints.EAST : GridBagConstraints.CENTER;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		delegate.addLayoutComponent(name, comp);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		delegate.removeLayoutComponent(comp);
	}

	private Dimension withMargin(Dimension size) {
		return new Dimension(size.width + margin.left + margin.right, size.height + margin.top + margin.bottom);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return withMargin(delegate.preferredLayoutSize(parent));
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return withMargin(delegate.minimumLayoutSize(parent));
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return delegate.maximumLayoutSize(target);
	}

	@Override
	public void layoutContainer(Container parent) {
		delegate.layoutContainer(parent);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return delegate.getLayoutAlignmentX(target);
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return delegate.getLayoutAlignmentY(target);
	}

	@Override
	public void invalidateLayout(Container target) {
		delegate.invalidateLayout(target);
	}
}
