package com.melnevo.ide.intellij.logging;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;

import java.io.Serializable;
import java.util.Optional;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Routes Log4j2 Messages to the matching IntelliJ Loggers.
 * <p>
 * This has two parts:
 * <ul>
 *     <li>First, the "category" of a message (i.e. the name of the {@link com.intellij.openapi.diagnostic.Logger}
 *     instance) is determined using a set of rules (see {@link #resolvedCategories})</li>
 *     <li>Then, the actual {@link com.intellij.openapi.diagnostic.Logger} instance is determined (see
 *     {@link #resolvedLoggers})</li>
 * </ul>
 */
@Plugin(name = "IntelliJLogger", category = "Core", elementType = "appender", printObject = true)
public class IntelliJLoggerAppender extends AbstractAppender {

	private static final String TRACE_SUFFIX = ":trace";

	/** Cached when no rule matches; compared by identity, so it never equals a real rule key. */
	@SuppressWarnings("StringOperationCanBeSimplified")
	private static final String NO_CATEGORY = new String("");

	private final Rule[] rules;

	/**
	 * Keyed by Condition, so this relies on Condition.equals and hashCode. Neither cache is
	 * bounded: each distinct logger, marker and level combination seen stays cached for the
	 * appender's lifetime.
	 */
	private final LoadingCache<Condition, String> resolvedCategories = CacheBuilder.newBuilder()
			.build(new CacheLoader<Condition, String>() {
				@Override
				public String load(@NonNull Condition condition) {
					Optional<Rule> matchingRule = condition.findMatching(rules);
					return matchingRule.map(Rule::getKey).orElse(NO_CATEGORY);
				}
			});

	private final LoadingCache<String, Logger> resolvedLoggers = CacheBuilder.newBuilder()
			.build(CacheLoader.from(Logger::getInstance));

	protected IntelliJLoggerAppender(
			String name,
			Filter filter,
			Layout<? extends Serializable> layout,
			boolean ignoreExceptions,
			Rule... rules) {
		super(name, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);
		this.rules = rules;
	}

	/** {@inheritDoc} */
	@Override
	public void append(LogEvent event) {
		Condition condition = new Condition(event.getLoggerName(), event.getMarker(), event.getLevel());
		String category = resolvedCategories.getUnchecked(condition);
		if (category == NO_CATEGORY) {
			// no rule, so we just ignore this message
			return;
		}
		// The event's own level never picks the output level: a category like "foo:trace" logs at
		// trace on logger "foo", and any other category logs at debug.
		boolean isTrace = category.endsWith(TRACE_SUFFIX);
		if (isTrace) {
			// Stripping before the lookup makes "foo:trace" and "foo" share one cached Logger.
			category = StringUtil.trimEnd(category, TRACE_SUFFIX);
		}
		Logger logger = resolvedLoggers.getUnchecked(category);
		if (isTrace) {
			// The layout is only applied when the target level is enabled, so disabled messages
			// cost no formatting.
			if (logger.isTraceEnabled()) {
				String message = new String(getLayout().toByteArray(event));
				logger.trace(message);
			}
		} else {
			if (logger.isDebugEnabled()) {
				String message = new String(getLayout().toByteArray(event));
				logger.debug(message);
			}
		}
	}

	/**
	 * Log4j calls this to create the builder when the appender appears in a configuration.
	 */
	@PluginBuilderFactory
	public static IntelliJLoggerAppender.Builder newBuilder() {
		return new IntelliJLoggerAppender.Builder();
	}

	public static class Builder extends AppenderBuilderBase<IntelliJLoggerAppender> {

		@Override
		public IntelliJLoggerAppender build() {
			return new IntelliJLoggerAppender(
					getName(),
					getFilter(),
					getLayout(),
					isIgnoreExceptions(),
					getRules()
			);
		}
	}
}
