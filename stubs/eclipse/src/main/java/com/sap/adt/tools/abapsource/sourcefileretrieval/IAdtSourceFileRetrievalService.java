// Stand-in for SAP ADT com.sap.adt.tools.abapsource.sourcefileretrieval.IAdtSourceFileRetrievalService: called members only.
package com.sap.adt.tools.abapsource.sourcefileretrieval;

import org.eclipse.core.resources.IFile;

/** Finds the source file that belongs to an ADT object file. */
public interface IAdtSourceFileRetrievalService {

	/** The source file for the given file. */
	IFile getSourceFile(IFile file);
}
