/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.Constraints, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

/** Where an action is added in a group. */
public class Constraints {

	/** At the end. */
	public static final Constraints LAST = new Constraints(Anchor.LAST, null);
	/** At the start. */
	public static final Constraints FIRST = new Constraints(Anchor.FIRST, null);

	/** The anchor. */
	public final Anchor myAnchor;
	/** The id of the action to place relative to, if any. */
	public final String myRelativeToActionId;

	/** Creates constraints. */
	public Constraints(Anchor anchor, String relativeToActionId) {
		this.myAnchor = anchor;
		this.myRelativeToActionId = relativeToActionId;
	}
}
