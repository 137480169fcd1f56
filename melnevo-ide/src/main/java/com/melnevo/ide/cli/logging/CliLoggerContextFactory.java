package com.melnevo.ide.cli.logging;

import com.melnevo.cli.logging.PicocliLoggerContext;
import com.melnevo.ide.cli.logging.options.ELoggingCategory;

/** Factory for creating {@link LoggerContext}s for the CLI. */
public class CliLoggerContextFactory extends PicocliLoggerContext.Factory<ELoggingCategory> {

	/**
	 * Ties the generic picocli logger context factory to the CLI's category enum.
	 */
	public CliLoggerContextFactory() {
		super(ELoggingCategory.class);
	}
}
