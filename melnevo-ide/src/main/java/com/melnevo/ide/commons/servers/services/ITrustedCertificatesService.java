package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;

/**
 * Provides the certificates to trust for TLS connections to Melnevo servers.
 */
public interface ITrustedCertificatesService extends IPluginService {

	/** Reads the trusted certificates from this service's sources. Failing sources are recorded in the result. */
	TrustedCertificatesResult getTrustedCertificates();
}
