// Stand-in for SAP ADT (ABAP Development Tools) com.sap.adt.tools.core.IAdtObjectReference: called members only.
package com.sap.adt.tools.core;

import java.net.URI;

/** Reference to an ABAP object on the back end. */
public interface IAdtObjectReference {

	/** The ADT URI of the object. */
	URI getUri();
}
