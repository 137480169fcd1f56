package com.melnevo.ide.cli.client.options;

import com.google.common.collect.ImmutableList;

import java.util.List;

import picocli.CommandLine;

/** Options for the Melnevo client. */
public class ClientOptions {

	/**
	 * Starts empty so the getter never returns null when the option is absent.
	 */
	private ImmutableList<String> userAgentsToPrepend = ImmutableList.of();

	@CommandLine.Option(names = "--prepend-user-agent", hidden = true, description = "Prepends information to the User-Agent HTTP header.")
	public ClientOptions userAgentsToPrepend(List<String> userAgentsToPrepend) {
		// The option can repeat, and picocli passes all its values at once. The copy makes later
		// changes to the passed list invisible here.
		this.userAgentsToPrepend = ImmutableList.copyOf(userAgentsToPrepend);
		return this;
	}

	/** Returns the information to prepend to the User-Agent HTTP header */
	public ImmutableList<String> userAgentsToPrepend() {
		return userAgentsToPrepend;
	}
}
