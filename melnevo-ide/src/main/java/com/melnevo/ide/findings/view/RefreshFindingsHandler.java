package com.melnevo.ide.findings.view;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Toolbar command handler of the findings view: forces a refresh of the view, which fetches the findings of the
 * selected resource again and, for an ABAP resource, first waits for the SAP system update.
 */
public class RefreshFindingsHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// If the view is not open on the active page, the button does nothing.
		FindingsMarkerView.changeView(FindingsMarkerView::forceRefresh);
		return null;
	}
}
