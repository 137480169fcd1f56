// Stand-in for the maker's library enum eu.cqse.check.framework.scanner.ELanguage (not served by any registry): only
// what this project uses (the type itself, read from server answers).
package eu.cqse.check.framework.scanner;

/** Programming languages a server project may contain. */
public enum ELanguage {

	/** Java. */
	JAVA,

	/** C#. */
	CS,

	/** C and C++. */
	CPP,

	/** ABAP. */
	ABAP,

	/** JavaScript. */
	JAVASCRIPT,

	/** TypeScript. */
	TYPESCRIPT,

	/** Python. */
	PYTHON,

	/** Kotlin. */
	KOTLIN,

	/** Go. */
	GO,

	/** Plain text and any other language. */
	TEXT
}
