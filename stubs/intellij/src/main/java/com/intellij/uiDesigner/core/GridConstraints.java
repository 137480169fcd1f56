/*
 * Stand-in for the IntelliJ Platform class com.intellij.uiDesigner.core.GridConstraints, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

/** Where a component sits in a {@link GridLayoutManager} and how it sizes. */
public class GridConstraints {

	/** Centre. */
	public static final int ANCHOR_CENTER = 0;
	/** North. */
	public static final int ANCHOR_NORTH = 1;
	/** South. */
	public static final int ANCHOR_SOUTH = 2;
	/** East. */
	public static final int ANCHOR_EAST = 4;
	/** West. */
	public static final int ANCHOR_WEST = 8;
	/** North-east. */
	public static final int ANCHOR_NORTHEAST = ANCHOR_NORTH | ANCHOR_EAST;
	/** South-east. */
	public static final int ANCHOR_SOUTHEAST = ANCHOR_SOUTH | ANCHOR_EAST;
	/** South-west. */
	public static final int ANCHOR_SOUTHWEST = ANCHOR_SOUTH | ANCHOR_WEST;
	/** North-west. */
	public static final int ANCHOR_NORTHWEST = ANCHOR_NORTH | ANCHOR_WEST;

	/** No fill. */
	public static final int FILL_NONE = 0;
	/** Fill the width. */
	public static final int FILL_HORIZONTAL = 1;
	/** Fill the height. */
	public static final int FILL_VERTICAL = 2;
	/** Fill both. */
	public static final int FILL_BOTH = 3;

	/** Fixed size. */
	public static final int SIZEPOLICY_FIXED = 0;
	/** May shrink. */
	public static final int SIZEPOLICY_CAN_SHRINK = 1;
	/** May grow. */
	public static final int SIZEPOLICY_CAN_GROW = 2;
	/** Wants to grow. */
	public static final int SIZEPOLICY_WANT_GROW = 4;

	/** Row. */
	public final int myRow;
	/** Column. */
	public final int myColumn;
	/** Rows spanned. */
	public final int myRowSpan;
	/** Columns spanned. */
	public final int myColSpan;
	/** Anchor. */
	public final int myAnchor;
	/** Fill. */
	public final int myFill;
	/** Horizontal size policy. */
	public final int myHSizePolicy;
	/** Vertical size policy. */
	public final int myVSizePolicy;
	/** Minimum size, or null. */
	public final Dimension myMinimumSize;
	/** Preferred size, or null. */
	public final Dimension myPreferredSize;
	/** Maximum size, or null. */
	public final Dimension myMaximumSize;
	/** Indent in steps. */
	public final int myIndent;

	/** Creates constraints. */
	public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy,
			int vSizePolicy, Dimension minimumSize, Dimension preferredSize, Dimension maximumSize) {
		this(row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy, minimumSize, preferredSize,
				maximumSize, 0);
	}

	/** Creates constraints with an indent. */
	public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy,
			int vSizePolicy, Dimension minimumSize, Dimension preferredSize, Dimension maximumSize, int indent) {
		this.myRow = row;
		this.myColumn = column;
		this.myRowSpan = rowSpan;
		this.myColSpan = colSpan;
		this.myAnchor = anchor;
		this.myFill = fill;
		this.myHSizePolicy = hSizePolicy;
		this.myVSizePolicy = vSizePolicy;
		this.myMinimumSize = minimumSize;
		this.myPreferredSize = preferredSize;
		this.myMaximumSize = maximumSize;
		this.myIndent = indent;
	}
}
