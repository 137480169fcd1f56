// Stand-in for the maker's UI library org.solmerio.ide.commons.ui.logging.LoggingUtils: called members only.
package org.solmerio.ide.commons.ui.logging;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/** Writes to a plug-in's log. */
public final class LoggingUtils {

	private LoggingUtils() {
	}

	/** Logs the throwable as an error of the plug-in. */
	public static void error(Plugin plugin, Throwable throwable) {
		String pluginId = plugin.getBundle() == null ? "unknown" : plugin.getBundle().getSymbolicName();
		ILog log = plugin.getLog();
		log.log(new Status(Status.ERROR, pluginId, String.valueOf(throwable.getMessage()), throwable));
	}
}
