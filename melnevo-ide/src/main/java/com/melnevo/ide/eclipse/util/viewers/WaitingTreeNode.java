package com.melnevo.ide.eclipse.util.viewers;

import org.eclipse.jface.viewers.TreeNode;

/** A tree node standing for a value whose children are still being computed; it shows a single waiting child. */
public class WaitingTreeNode extends TreeNode {

	/** The text of the waiting child. */
	public static final String WAITING_TEXT = "Waiting for results...";

	/** Constructor. */
	public WaitingTreeNode(Object value) {
		super(value);
		TreeNode waiting = new TreeNode(WAITING_TEXT);
		waiting.setParent(this);
		setChildren(new TreeNode[] { waiting });
	}
}
