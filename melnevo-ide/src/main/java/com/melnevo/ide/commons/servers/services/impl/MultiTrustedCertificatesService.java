package com.melnevo.ide.commons.servers.services.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.TrustedCertificatesResult;

import java.util.Arrays;

/**
 * Combines the certificates of several {@link ITrustedCertificatesService}s, e.g. those of the JVM and of the
 * operating system.
 */
public class MultiTrustedCertificatesService implements ITrustedCertificatesService {

	private final ImmutableList<ITrustedCertificatesService> services;

	/** Creates the service that combines the given services, in the given order. */
	public MultiTrustedCertificatesService(ITrustedCertificatesService... services) {
		this.services = ImmutableList.copyOf(Arrays.asList(services));
	}

	@Override
	public TrustedCertificatesResult getTrustedCertificates() {
		return TrustedCertificatesResult.combine(services.stream()
				.map(ITrustedCertificatesService::getTrustedCertificates).toList());
	}
}
