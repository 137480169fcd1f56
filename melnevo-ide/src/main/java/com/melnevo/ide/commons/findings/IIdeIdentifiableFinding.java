package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;

/** A finding that can be identified on the Melnevo server by its ID. */
public interface IIdeIdentifiableFinding {

	/** Returns the ID of the finding on the Melnevo server. */
	String getId();

	/** Returns the remote resource the finding is located in. */
	RemoteResourceReference getRemoteResource();
}
