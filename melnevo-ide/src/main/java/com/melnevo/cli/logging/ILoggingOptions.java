package com.melnevo.cli.logging;

import java.util.Set;

/**
 * The logging categories selected on the command line.
 *
 * @param <C> the enum of the logging categories
 */
public interface ILoggingOptions<C extends Enum<C> & ILoggingCategory> {

	/** Returns the categories for which to log debug information and above. */
	Set<C> getDebugCategories();

	/** Returns the categories for which to log trace information and above. */
	Set<C> getTraceCategories();
}
