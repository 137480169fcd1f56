/*
 * Stores the strings from a hidden picocli option that are to be put in front of the User-Agent
 * HTTP header.
 */
package com.melnevo.ide.cli.client.options;

import com.google.common.collect.ImmutableList;

import java.util.List;

import picocli.CommandLine;

public class ClientOptions {

	private ImmutableList<String> userAgentsToPrepend = ImmutableList.of();

	@CommandLine.Option(names = "--prepend-user-agent", hidden = true,
			description = "Prepends information to the User-Agent HTTP header.")
	public void setUserAgentsToPrepend(List<String> userAgentsToPrepend) {
		// Kept as an immutable copy, and without the option the list stays empty.
		this.userAgentsToPrepend = ImmutableList.copyOf(userAgentsToPrepend);
	}

	public ImmutableList<String> getUserAgentsToPrepend() {
		return userAgentsToPrepend;
	}
}
