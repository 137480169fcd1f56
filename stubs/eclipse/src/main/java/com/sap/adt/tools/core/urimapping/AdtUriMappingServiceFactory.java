// Stand-in for SAP ADT com.sap.adt.tools.core.urimapping.AdtUriMappingServiceFactory: called members only.
// Outside ADT there is no ABAP back end: an object's URI is taken to be the project-relative path of its source file
// (with a leading '/' where a file's URI is asked for, as ADT's URIs are absolute paths such as /sap/bc/adt/...).
package com.sap.adt.tools.core.urimapping;

import java.net.URI;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/** Creates the URI mapping service. */
public final class AdtUriMappingServiceFactory {

	private AdtUriMappingServiceFactory() {
	}

	/** Creates the service. */
	public static IAdtUriMappingService createUriMappingService() {
		return new IAdtUriMappingService() {
			@Override
			public IResource getPlatformResource(UriMappingContext context, URI adtUri) {
				return context.getProject().getFile(adtUri.getPath());
			}

			@Override
			public URI getAdtUri(IFile file) {
				return URI.create("/" + file.getProjectRelativePath());
			}
		};
	}
}
