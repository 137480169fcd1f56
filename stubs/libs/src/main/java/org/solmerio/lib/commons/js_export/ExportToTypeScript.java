// Stand-in for the maker's library annotation org.solmerio.lib.commons.js_export.ExportToTypeScript (not served by
// any registry): only what this project uses.
package org.solmerio.lib.commons.js_export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a type whose definition is exported to TypeScript. It has no effect at run time. */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ExportToTypeScript {
}
