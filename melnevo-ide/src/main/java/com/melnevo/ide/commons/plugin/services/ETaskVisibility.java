package com.melnevo.ide.commons.plugin.services;

/**
 * How visibly a background task is shown in the host while it runs.
 */
public enum ETaskVisibility {

	/** The task is not shown at all. */
	INVISIBLE,

	/** The task is shown, e.g. in a status bar, but runs in the background. */
	UNOBTRUSIVE,

	/** The task is shown prominently, e.g. in the foreground with a progress dialog. */
	OBVIOUS
}
