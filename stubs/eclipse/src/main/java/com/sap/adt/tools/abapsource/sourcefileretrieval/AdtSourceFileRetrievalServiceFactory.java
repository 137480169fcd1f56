// Stand-in for SAP ADT com.sap.adt.tools.abapsource.sourcefileretrieval.AdtSourceFileRetrievalServiceFactory: called members only.
// Outside ADT a file is its own source file.
package com.sap.adt.tools.abapsource.sourcefileretrieval;

/** Creates the source file retrieval service. */
public final class AdtSourceFileRetrievalServiceFactory {

	private AdtSourceFileRetrievalServiceFactory() {
	}

	/** Creates the service. */
	public static IAdtSourceFileRetrievalService createSourceFileRetrievalService() {
		return file -> file;
	}
}
