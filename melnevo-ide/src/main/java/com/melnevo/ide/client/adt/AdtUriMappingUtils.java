package com.melnevo.ide.client.adt;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for mapping URI schemes to ABAP file names.
 */
public class AdtUriMappingUtils {
	/**
	 * The namespace group is greedy, so for !A!B!C the namespace is !A!B! and the name is C.
	 */
	private static final Pattern FUNCTION_GROUP_NAME_PATTERN = Pattern
			.compile("(?<customNamespace>!.*!)?(?<name>.*)");

	/**
	 * Converts a filename read from ADT to an ABAP name, i.e. decodes the
	 * URL encoding and executes the transliteration.
	 */
	public static String convertFileNameToAbapName(String urlFragment) {
		try {
			// '!' must be escaped before '/' becomes '!', or original exclamation marks could not
			// be told apart from namespace separators. URLDecoder also turns '+' into a space,
			// which then becomes #space#. Upper-casing comes last, so the placeholders end up as
			// #EXCL#, #SPACE# and so on. For example, %2Fasdf%2Fzcl_x becomes !ASDF!ZCL_X.
			return URLDecoder.decode(urlFragment, StandardCharsets.UTF_8.name())
					.replace("!", "#excl#")
					.replace("/", "!")
					.replace("\\", "#rsol#")
					.replace("<", "#lt#")
					.replace(">", "#gt#")
					.replace(":", "#colon#")
					.replace("|", "#verbar#")
					.replace("?", "#quest#")
					.replace("*", "#ast#")
					.replace("\"", "#quot#")
					.replace(" ", "#space#")
					.toUpperCase();
		} catch (UnsupportedEncodingException e) {
			// must not happen
			return null;
		}
	}

	/**
	 * Returns the function group name with the given prefix added in front of its
	 * actual name. Any custom namespace will be kept as is at the start of the
	 * function group name.
	 */
	public static String getFunctionGroupNameWithPrefix(String name, String prefix) {
		Matcher matcher = FUNCTION_GROUP_NAME_PATTERN.matcher(name);
		Preconditions.checkArgument(matcher.matches(), "Invalid function group name");
		// An absent namespace adds nothing. For example, ZENGIN with prefix SAPL gives SAPLZENGIN.
		return Strings.nullToEmpty(matcher.group("customNamespace")) + prefix + matcher.group("name");
	}
}
