package com.melnevo.ide.commons.servers;

import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.Objects;

/**
 * Parses the command line of a credential helper into the program and its arguments.
 * <p>
 * Words are separated by unquoted whitespace. Within a word, text in double quotes or single quotes is taken
 * literally, including whitespace, and a backslash outside single quotes escapes the following character. A
 * placeholder {@code {name}} (outside single quotes) is replaced by the value given for {@code name}; a placeholder
 * always stays within its word, whatever its value contains. Braces that do not form a known placeholder are kept as
 * they are.
 * <p>
 * For example, {@code helper --user {user} "--url={url}"} with {@code user=alice} and {@code url=https://m/} gives
 * {@code [helper, --user, alice, --url=https://m/]}.
 */
public final class CredentialHelperCommandLine {

	private CredentialHelperCommandLine() {
	}

	/**
	 * Splits the given command line into words and replaces the placeholders in them.
	 *
	 * @param commandLine  the command line of the credential helper.
	 * @param placeholders the values of the placeholders by name.
	 * @return the program followed by its arguments; empty if the command line is blank.
	 * @throws IllegalArgumentException if a quote is not closed or the command line ends in a lone backslash.
	 */
	public static ImmutableList<String> parse(String commandLine, Map<String, String> placeholders) {
		Objects.requireNonNull(commandLine);
		Objects.requireNonNull(placeholders);
		ImmutableList.Builder<String> words = ImmutableList.builder();
		StringBuilder word = new StringBuilder();
		boolean inWord = false;
		char quote = 0;
		int i = 0;
		while (i < commandLine.length()) {
			char c = commandLine.charAt(i);
			if (quote == '\'') {
				if (c == '\'') {
					quote = 0;
				} else {
					word.append(c);
				}
				i++;
			} else if (c == '\\') {
				if (i + 1 >= commandLine.length()) {
					throw new IllegalArgumentException("The command line ends in a lone backslash: " + commandLine);
				}
				word.append(commandLine.charAt(i + 1));
				inWord = true;
				i += 2;
			} else if (c == '{') {
				int end = commandLine.indexOf('}', i);
				String value = end < 0 ? null : placeholders.get(commandLine.substring(i + 1, end));
				if (value != null) {
					word.append(value);
					i = end + 1;
				} else {
					word.append(c);
					i++;
				}
				inWord = true;
			} else if (quote == '"') {
				if (c == '"') {
					quote = 0;
				} else {
					word.append(c);
				}
				i++;
			} else if (c == '"' || c == '\'') {
				quote = c;
				inWord = true;
				i++;
			} else if (Character.isWhitespace(c)) {
				if (inWord) {
					words.add(word.toString());
					word.setLength(0);
					inWord = false;
				}
				i++;
			} else {
				word.append(c);
				inWord = true;
				i++;
			}
		}
		if (quote != 0) {
			throw new IllegalArgumentException("Unclosed quote " + quote + " in the command line: " + commandLine);
		}
		if (inWord) {
			words.add(word.toString());
		}
		return words.build();
	}
}
