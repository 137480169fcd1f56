// Stand-in for SAP ADT com.sap.adt.activation.ui.IActivationSuccessListener: called members only.
package com.sap.adt.activation.ui;

import com.sap.adt.tools.core.IAdtObjectReference;
import java.util.List;
import org.eclipse.core.resources.IProject;

/** Notified after ABAP objects were activated successfully. */
public interface IActivationSuccessListener {

	/** Called with the activated objects and their project. */
	void onActivationSuccess(List<IAdtObjectReference> activatedObjects, IProject project);
}
