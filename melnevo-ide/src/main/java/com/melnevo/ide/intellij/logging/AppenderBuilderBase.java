/*
 * Base builder for the custom Log4j appenders, holding the rules declared as nested "Rules"
 * elements in the configuration. Subclasses supply build() for their own appender type and inherit
 * the usual appender builder settings.
 */
package com.melnevo.ide.intellij.logging;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;

/**
 * Carries all the builder properties which are in common between all custom appenders.
 */
public abstract class AppenderBuilderBase<T extends Appender> extends AbstractAppender.Builder<AppenderBuilderBase<T>>
		implements org.apache.logging.log4j.core.util.Builder<T> {

	@Required
	@PluginElement("Rules")
	private Rule[] rules;

	public Rule[] getRules() {
		return rules;
	}

	/**
	 * Stores the array reference as given and returns this builder, so calls can be chained.
	 */
	public AppenderBuilderBase<T> setRules(Rule... rules) {
		this.rules = rules;
		return asBuilder();
	}
}
