/*
 * Binds the shared picocli logger context factory to the Melnevo CLI categories by handing their
 * enum class to the superclass.
 */
package com.melnevo.ide.cli.logging;

import com.melnevo.cli.logging.PicocliLoggerContext;
import com.melnevo.ide.cli.logging.options.EMelnevoCliLoggingCategory;

/**
 * Creates Melnevo CLI-specific logger contexts.
 */
public class MelnevoCliLoggerContextFactory extends PicocliLoggerContext.Factory<EMelnevoCliLoggingCategory> {

	public MelnevoCliLoggerContextFactory() {
		super(EMelnevoCliLoggingCategory.class);
	}
}
