package com.melnevo.ide.commons.client.services;

import static com.google.common.base.CharMatcher.anyOf;
import static com.google.common.base.CharMatcher.inRange;
import static com.google.common.base.CharMatcher.is;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.emptyToNull;
import static java.util.Objects.requireNonNullElse;

import com.google.common.base.CharMatcher;

import java.text.ParseException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A product of the <tt>User-Agent</tt> HTTP header, consisting of an optional name, version and comment.
 * <p>
 * The product representation is the <a href="https://www.rfc-editor.org/rfc/rfc9110.html">RFC 9110</a> syntax,
 * e.g. <tt>ExampleProduct/1.0 (for future, separable use)</tt> refers to the {@linkplain #name name}
 * <tt>ExampleProduct</tt>, the {@linkplain #version version} <tt>1.0</tt> and the {@linkplain #comment comment}
 * <tt>for future, separable use</tt>. A product can also be parsed from a string, see {@link #parse(String)}.
 */
public record UserAgentProduct(@Nullable String name, @Nullable String version, @Nullable String comment) {

	/**
	 * Used when the name is null, so a product with only version "1.0" renders as "unknown/1.0".
	 */
	private static final String UNKNOWN = "unknown";

	/**
	 * The <a href="https://www.rfc-editor.org/rfc/rfc9110.html#section-5.6.2">token</a> character set.
	 */
	private static final CharMatcher TOKEN = inRange('a', 'z').or(inRange('A', 'Z')).or(inRange('0', '9'))
			.or(anyOf("!#$%&'*+-.^_`|~"));

	/**
	 * The <a href="https://www.rfc-editor.org/rfc/rfc9110.html#section-5.5">comment</a> character set.
	 */
	private static final CharMatcher COMMENT = is('\t').or(inRange(' ', '~'));

	/**
	 * A comment character that must be escaped by a quoted pair, such as <tt>\)</tt> that escapes the closing paren
	 * within the comment content.
	 */
	private static final Pattern CHARACTER_TO_ESCAPE = Pattern.compile("[()\\\\]");

	/**
	 * An escaped character, such as <tt>\)</tt> in a comment.
	 */
	private static final Pattern ESCAPED_CHARACTER = Pattern.compile("\\\\(.)");

	/**
	 * The name stops at '/', whitespace or a paren, and the comment needs at least one space or
	 * tab before '('. The comment group is greedy up to the last ')', so "A/1 (x (y))" yields the
	 * comment "x (y)".
	 */
	private static final Pattern PRODUCT_PATTERN = Pattern.compile("" + "(?<name>[^/\\s()]+)" + // a token
			"(?:/(?<version>[^\\s()]+))?" + // an optional token, i.e. version: <sup>'/' version</sup>?
			"(?:[ \\t]+\\((?<comment>.*)\\))?"); // an optional comment, '(' comment ')'

	/**
	 * Empty strings become null, so "" and null mean the same thing. Invalid characters throw
	 * IllegalArgumentException.
	 */
	public UserAgentProduct {
		name = emptyToNull(name);
		version = emptyToNull(version);
		comment = emptyToNull(comment);

		checkArgument(name == null || TOKEN.matchesAllOf(name), "Product name is not a token: %s", name);
		checkArgument(version == null || TOKEN.matchesAllOf(version), "Product version is not a token: %s", version);
		checkArgument(comment == null || COMMENT.matchesAllOf(comment), "Product comment contains an invalid character: %s",
				comment);
	}

	/**
	 * Renders the product as the RFC 9110 string.
	 *
	 * @see #parse(String)
	 */
	@Override
	public String toString() {
		var sb = new StringBuilder(requireNonNullElse(name, UNKNOWN));
		if (version != null) {
			sb.append('/').append(version);
		}
		if (comment != null) {
			// '(', ')' and '\' in the comment are escaped with a backslash, e.g. a(b) becomes
			// a\(b\), so parse can read it back.
			sb.append(" (").append(CHARACTER_TO_ESCAPE.matcher(comment).replaceAll("\\\\$0")).append(')');
		}
		return sb.toString();
	}

	/**
	 * Parses a product, such as <tt>ExampleProduct/1.0 (for future, separable use)</tt>.
	 *
	 * @throws ParseException if the given string is invalid
	 */
	public static UserAgentProduct parse(String product) throws ParseException {
		var matcher = PRODUCT_PATTERN.matcher(product);

		// This ensures that the entire product is matched
		if (!matcher.matches()) {
			throw new ParseException("Not a product of the User-Agent header: " + product, 0);
		}

		// The pattern does not restrict the characters to the allowed sets, so check them here
		checkCharacters(matcher, "name", TOKEN);
		checkCharacters(matcher, "version", TOKEN);
		checkCharacters(matcher, "comment", COMMENT);

		var comment = matcher.group("comment");
		if (comment != null) {
			// unescape quoted pairs, e.g. '\(' becomes '('
			comment = ESCAPED_CHARACTER.matcher(comment).replaceAll("$1");
		}
		// The name group is required by the pattern, so a parsed product always has a name.
		return new UserAgentProduct(matcher.group("name"), matcher.group("version"), comment);
	}

	/**
	 * Extracts the product components from the given source via the given functions. In particular,
	 * <code>extract(null, s -> s.name, s -> s.getVersion(), s -> null)</code> creates an empty product.
	 */
	public static <T> UserAgentProduct extract(@Nullable T source, Function<T, String> name,
			Function<T, String> version, Function<T, String> comment) {
		// For a null source the functions are never called.
		return source == null ? new UserAgentProduct(null, null, null)
				: new UserAgentProduct(name.apply(source), version.apply(source), comment.apply(source));
	}

	private static void checkCharacters(Matcher matcher, String group, CharMatcher allowed) throws ParseException {
		var text = matcher.group(group);
		if (text == null) {
			return;
		}

		// The error offset counts from the start of the whole input. For example, in "Foo/1.ä" the
		// version starts at 4 and the bad character is at index 2 within it, so the offset is 6.
		int invalidIndex = allowed.negate().indexIn(text);
		if (invalidIndex >= 0) {
			throw new ParseException("Invalid character in the " + group + " of the product: " + matcher.group(),
					matcher.start(group) + invalidIndex);
		}
	}
}
