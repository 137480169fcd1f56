package com.melnevo.ide.commons.model;

/**
 * A project of the IDE (e.g. an Eclipse project), seen independently of the concrete IDE.
 */
public interface IIDEProject {

	/** Returns the root directory of the project. */
	ResourceReference getRootDirectory();
}
