// Stand-in for the maker's library enum org.solmerio.lib.commons.assessment.ETrafficLightColor (not served by any
// registry): only the members this project uses.
package org.solmerio.lib.commons.assessment;

/** Traffic light colors of an assessment, worst first. */
public enum ETrafficLightColor {

	/** Severe problem. */
	RED,

	/** Problem of lower severity. */
	YELLOW,

	/** No problem. */
	GREEN,

	/** Not assessed. */
	UNKNOWN
}
