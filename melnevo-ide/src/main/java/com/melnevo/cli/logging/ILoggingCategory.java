package com.melnevo.cli.logging;

import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;

/**
 * Interface for an identifier and descriptor of a logging category. Enums that
 * model logging categories should implement this interface.
 */
public interface ILoggingCategory {

    /**
     * The logger prefixes that this logging category comprises. If the set is
     * empty, the category does not provide any output.
     */
    ImmutableSet<String> getLoggerPrefixes();

    /**
     * Returns the concrete categories of the given enum, that is, all categories
     * that actually produce output.
     */
    static <C extends Enum<C> & ILoggingCategory> EnumSet<C> concreteCategories(Class<C> categoriesClass) {
        // Returns a new, mutable EnumSet on each call, so callers may change it.
        EnumSet<C> categories = EnumSet.allOf(categoriesClass);
        // Categories with no prefixes, such as an umbrella like ALL, are removed. The result is
        // empty if no category has prefixes.
        categories.removeIf(category -> category.getLoggerPrefixes().isEmpty());
        return categories;
    }
}
