/*
 * Decorates another mapping service so that every successful mapping points at a fixed branch, as
 * set by a command-line override. Mapping is delegated first, and only the remote side of the
 * result is rewritten. Root discovery passes straight through.
 */
package com.melnevo.ide.cli.mappings.services;

import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.util.Objects;
import java.util.Set;

/** The {@link BranchOverridingResourceMappingService} wraps an {@link IResourceMappingService} and sets the
 * branch name of all mapped remote resources to a fixed value. */
public class BranchOverridingResourceMappingService implements IResourceMappingService {

	private final IResourceMappingService delegate;
	private final String branchOverride;

	public BranchOverridingResourceMappingService(IResourceMappingService delegate, String branchOverride) {
		this.delegate = Objects.requireNonNull(delegate);
		this.branchOverride = Objects.requireNonNull(branchOverride);
	}

	@Override
	public ResourceMappingResult map(VcsResourceReference resource) throws MappingExceptionBase {
		// Mapping exceptions from the delegate propagate unchanged. Only a successful result is
		// rebuilt, keeping the local resource and replacing the remote one with a copy that
		// carries the override branch.
		ResourceMappingResult result = delegate.map(resource);
		return new ResourceMappingResult(result.getLocalResource(),
				result.getRemoteResource().withNewBranch(branchOverride));
	}

	@Override
	public Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource) {
		// The override affects only map results, so the delegate's roots are returned as they are.
		return delegate.findPotentialMappingRoots(resource);
	}
}
