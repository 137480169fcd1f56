package com.melnevo.ide.client.adt;

import com.melnevo.ide.client.ResourceMapperException;

import java.util.Optional;

import org.eclipse.core.resources.IProject;

/**
 * Generic interface for URI to Abap path mapper.
 */
interface IAdtUriMapper {
	/**
	 * Maps the URI for an ADT resource to an ABAP UniformPath, e.g.
	 * CLAS/ZABC.abap. Returns an empty optional if the URI is not handled by
	 * this mapper.
	 */
	Optional<String> map(String adtUri, IProject adtIProject) throws ResourceMapperException;
}
