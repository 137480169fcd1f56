package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;

import java.net.URI;
import java.util.EventListener;

/**
 * Listener for loaded check descriptions.
 */
public interface ICheckDescriptionListener extends EventListener {

	/** Triggered whenever a check description was loaded for the given finding. */
	void onCheckDescriptionLoaded(URI melnevoServerUri, IdeFinding finding, IdeCheckDescription checkDescription);

}
