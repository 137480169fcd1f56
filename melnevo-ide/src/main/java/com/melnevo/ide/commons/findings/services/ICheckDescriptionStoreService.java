package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.util.IEventListenable;

import java.net.URI;
import java.util.Optional;

/**
 * Service that stores check descriptions.
 */
public interface ICheckDescriptionStoreService
		extends IPluginService, IEventListenable<ICheckDescriptionListener> {

	/**
	 * Sets the check description for the given finding.
	 */
	void setCheckDescription(URI melnevoServerUri, IdeFinding finding, IdeCheckDescription checkDescription);

	/** Returns the check description for the given finding. */
	Optional<IdeCheckDescription> getCheckDescription(URI melnevoServerUri, IdeFinding finding);
}
