/*
 * Holds the hidden --prepend-user-agent option shared by client commands. Picocli parses each
 * value with the nested converter and passes the collected list to the setter, which stores it for
 * later reads through the getter.
 */
package com.melnevo.ide.cli.client.options;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.util.picocli.TypeConverterUtils;
import com.melnevo.ide.commons.client.services.UserAgentProduct;

import java.text.ParseException;
import java.util.List;

import picocli.CommandLine;

/**
 * Common client options.
 */
public class ClientOptions {

	/**
	 * Starts as an empty list, so the getter returns a list rather than null when the option is
	 * not given.
	 */
	private ImmutableList<UserAgentProduct> prependUserAgent = ImmutableList.of();

	@CommandLine.Option(names = "--prepend-user-agent", hidden = true, converter = UserAgentProductConverter.class, description = "Prepends information to the User-Agent HTTP header.")
	public void setPrependUserAgent(List<UserAgentProduct> prependUserAgent) {
		// Copies picocli's mutable list, so later changes to that list do not reach the stored
		// value.
		this.prependUserAgent = ImmutableList.copyOf(prependUserAgent);
	}

	public ImmutableList<UserAgentProduct> getPrependUserAgent() {
		return prependUserAgent;
	}

	private static class UserAgentProductConverter implements CommandLine.ITypeConverter<UserAgentProduct> {

		@Override
		public UserAgentProduct convert(String value) throws CommandLine.TypeConversionException {
			// Parsing failures of type ParseException are handed to TypeConverterUtils together
			// with the parsing call.
			return TypeConverterUtils.convert(() -> UserAgentProduct.parse(value), ParseException.class);
		}
	}
}
