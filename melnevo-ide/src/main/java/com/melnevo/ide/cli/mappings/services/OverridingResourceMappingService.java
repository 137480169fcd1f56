/*
 * Decorates another mapping service. It delegates each mapping, then rewrites only the remote side
 * with the configured overrides and keeps the local resource unchanged. Lookups of potential
 * mapping roots pass through untouched.
 */
package com.melnevo.ide.cli.mappings.services;

import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Wraps a regular {@link IResourceMappingService} to apply {@link ResourceMappingOverrides}. */
public class OverridingResourceMappingService implements IResourceMappingService {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IResourceMappingService delegate;
	private final ResourceMappingOverrides overrides;

	public OverridingResourceMappingService(IResourceMappingService delegate, ResourceMappingOverrides overrides) {
		this.delegate = Objects.requireNonNull(delegate);
		this.overrides = Objects.requireNonNull(overrides);
	}

	@Override
	public ResourceMappingResult map(VcsResourceReference resource) throws MappingExceptionBase {
		LOGGER.traceEntry(null, resource);

		// A MappingExceptionBase from the delegate propagates before the overrides are consulted.
		ResourceMappingResult result = delegate.map(resource);
		LOGGER.debug("Overriding mapping using {}.", overrides);
		// applyTo replaces only the non-null fields. For example, with only a branch set, the
		// server URL and project from the delegate's result are kept.
		return LOGGER.traceExit(
				new ResourceMappingResult(result.getLocalResource(), overrides.applyTo(result.getRemoteResource())));
	}

	@Override
	public Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource) {
		LOGGER.traceEntry(null, resource);

		return LOGGER.traceExit(delegate.findPotentialMappingRoots(resource));
	}
}
