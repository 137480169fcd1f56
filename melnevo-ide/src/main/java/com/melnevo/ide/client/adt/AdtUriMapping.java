/*
 * Holds the ordered list of ADT URI mappers and two entry points. getMelnevoName passes an ADT URI
 * through the mappers in order and returns the first Melnevo path one of them produces. map finds
 * a workspace file's Eclipse project and reads the Melnevo server and project from its prefix
 * registry. It then lets SuccessfullAdtResourceMappingResult build the mapped resource.
 */
package com.melnevo.ide.client.adt;

import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ResourceMapperException;
import com.melnevo.ide.client.ServerDetailsJobBase;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.NoMappingFoundException;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;

import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Maps ADT URIs such as /sap/bc/adt/oo/classes/zcl_rh_abc to
 * CLAS/ZCL_RH_ABC.abap
 */
public class AdtUriMapping {

	/**
	 * Order matters because the first match wins. The general class pattern accepts only a single
	 * name segment, a slash-prefixed two-segment name or text up to '=' before /source/main, so
	 * class URIs ending in /includes/... fall through to the additions mappers. The function group
	 * path mapper comes last because its pattern would also match include and module URIs.
	 */
	private static final IAdtUriMapper[] ADT_URI_MAPPER = new IAdtUriMapper[] {
			new SimpleAdtUriMapper("/sap/bc/adt/oo/classes/(?<name>[^/]+|/[^/]+/[^/]+|.+?=(/source/main))(/source/main)?$",
					"CLAS/%s.abap"),
			new SimpleAdtUriMapper("/sap/bc/adt/programs/programs/(?<name>.+)/source/main", "PROG/%s.abap"),
			new SimpleAdtUriMapper("/sap/bc/adt/oo/interfaces/(?<name>.+)/source/main", "INTF/%s.abap"),
			new SimpleAdtUriMapper("/sap/bc/adt/programs/includes/(?<name>.+)/source/main", "PROG/%s.abap"),
			new SimpleAdtUriMapper("/sap/bc/adt/ddic/ddl/sources/(?<name>.+)/source/main", "DDLS/%s.abap_cds"),
			new SimpleAdtUriMapper("/sap/bc/adt/bo/behaviordefinitions/(?<name>.+)/source/main", "BDEF/%s.abap_cds"),
			new SimpleAdtUriMapper("/sap/bc/adt/acm/dcl/sources/(?<name>.+)/source/main", "DCLS/%s.abap_cds"),
			new SimpleAdtUriMapper("/sap/bc/adt/ddic/srvd/sources/(?<name>.+)/source/main", "SRVD/%s.abap_cds"),
			new SimpleAdtUriMapper("/sap/bc/adt/ddic/tables/(?<name>.+)/source/main", "TABL/%s.abap_ddic"),
			new AdtClassAdditionsUriMapper("/sap/bc/adt/oo/classes/(?<name>.+)/includes/testclasses",
					"CLAS/%s/%sCCAU.abap"),
			new AdtClassAdditionsUriMapper("/sap/bc/adt/oo/classes/(?<name>.+)/includes/definitions",
					"CLAS/%s/%sCCDEF.abap"),
			new AdtClassAdditionsUriMapper("/sap/bc/adt/oo/classes/(?<name>.+)/includes/implementations",
					"CLAS/%s/%sCCIMP.abap"),
			new AdtClassAdditionsUriMapper("/sap/bc/adt/oo/classes/(?<name>.+)/includes/macros",
					"CLAS/%s/%sCCMAC.abap"),
			new AdtClassAdditionsUriMapper("/sap/bc/adt/oo/classes/(?<name>.+)/includes/localtypes",
					"CLAS/%s/%sCL.abap"),
			new AdtFugrIncludeUriMapper(),
			new AdtFugrModuleUriMapper(), new AdtFugrPathUriMapper() };

	/**
	 * This only picks the server and project of the file's Eclipse project. Each file is mapped
	 * with SuccessfullAdtResourceMappingResult. Folders, locations matching zero or several
	 * workspace files, projects without a prefix registry and a server that is not configured give
	 * a NoMappingFoundException.
	 */
	public static ResourceMappingResult map(VcsResourceReference vcsResource) throws NoMappingFoundException {
		ResourceReference resourceReference = vcsResource.getResource();
		if (!resourceReference.isFile()) {
			throw new NoMappingFoundException(vcsResource);
		}

		// Only the workspace file tells which Eclipse project, and so which prefix registry,
		// applies to the location.
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(resourceReference.toUri());
		if (files.length != 1) {
			throw new NoMappingFoundException(vcsResource);
		}

		IFile file = files[0];
		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(file.getProject());
		if (registry == null) {
			throw new NoMappingFoundException(vcsResource);
		}

		MelnevoConnectionDetails server = ServerDetailsJobBase.getServerDetails(registry.getMelnevoServer());
		if (server == null) {
			throw new NoMappingFoundException(vcsResource);
		}

		// The server URL is taken from the configured server's credentials, not from the registry
		// string that was used to look the server up.
		return new ResourceMappingResult(vcsResource, new SuccessfullAdtResourceMappingResult(
				server.getServerCredentials().getServerUrl(), registry.getMelnevoProject()).getMappedResource(vcsResource));
	}

	static String getMelnevoName(String adtUri, IProject adtIProject) throws ResourceMapperException {
		// A mapper that throws, such as the function module mapper when Melnevo cannot resolve the
		// include, ends the loop, and later mappers are not tried. Example:
		// /sap/bc/adt/programs/programs/zreport/source/main passes the class mapper and yields
		// PROG/ZREPORT.abap.
		for (IAdtUriMapper mapper : ADT_URI_MAPPER) {
			Optional<String> melnevoName = mapper.map(adtUri, adtIProject);
			if (melnevoName.isPresent()) {
				return melnevoName.get();
			}
		}
		throw new ResourceMapperException("URI " + adtUri + " can not be parsed as path to an ABAP element.");
	}
}
