// Stand-in for the maker's UI library org.solmerio.ide.commons.ui.PartListenerBase: called members only.
package org.solmerio.ide.commons.ui;

import org.eclipse.ui.IPartListener2;

/** An {@link IPartListener2} whose methods all do nothing; subclasses override what they need. */
public abstract class PartListenerBase implements IPartListener2 {
	// IPartListener2 has default methods for every event.
}
