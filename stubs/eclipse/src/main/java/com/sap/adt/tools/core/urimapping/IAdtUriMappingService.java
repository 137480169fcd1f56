// Stand-in for SAP ADT com.sap.adt.tools.core.urimapping.IAdtUriMappingService: called members only.
package com.sap.adt.tools.core.urimapping;

import java.net.URI;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/** Maps between ADT URIs and workspace resources. */
public interface IAdtUriMappingService {

	/** The workspace resource of an ADT URI, or null. */
	IResource getPlatformResource(UriMappingContext context, URI adtUri);

	/** The ADT URI of a workspace file, or null. */
	URI getAdtUri(IFile file);
}
