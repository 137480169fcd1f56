package com.melnevo.ide.commons.mappings.services;

import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

import java.util.Set;

/**
 * Service for mapping local resources to resources on a Melnevo server.
 */
public interface IResourceMappingService extends IPluginService {

	/**
	 * Maps the given local resource (on the given VCS branch, if any) to a resource on a Melnevo server.
	 *
	 * @throws MappingExceptionBase if the resource cannot be mapped; the concrete exception tells why.
	 */
	ResourceMappingResult map(VcsResourceReference resource) throws MappingExceptionBase;

	/**
	 * Returns the potential mapping roots (the folders holding a mapping configuration) that apply to the given
	 * resource. For a folder, this includes the mapping roots within the folder's subtree.
	 */
	Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource);
}
