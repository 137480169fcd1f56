package com.melnevo.ide.commons.mappings;

/**
 * The type of a resource on a Melnevo server.
 */
public enum EResourceType {

	/** The resource is a file. */
	FILE,

	/** The resource is a folder (a container of other resources). */
	FOLDER,

	/** The type of the resource is not known, e.g. because the resource does not exist. */
	UNKNOWN
}
