// Stand-in for the maker's library enum org.solmerio.engine.service.shared.client.EServiceApiVersion (not served by
// any registry): only the members this project uses.
package org.solmerio.engine.service.shared.client;

/** Versions of the server's service API that the client tells apart. */
public enum EServiceApiVersion {

	/** Version 6: finding flags without a type. */
	VERSION_6(6),

	/** Version 7: project mappings requested by POST. */
	VERSION_7(7),

	/** Version 8: file extensions of a project. */
	VERSION_8(8);

	/** The version number. */
	private final int versionNumber;

	EServiceApiVersion(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	/** Returns the version number. */
	public int getVersionNumber() {
		return versionNumber;
	}
}
