package com.melnevo.ide.cli.client.options;

import com.google.common.collect.ImmutableList;

import java.util.List;

import picocli.CommandLine.Option;

/**
 * Options influencing general CLI behavior relating to HTTP clients.
 * <p>
 * Can be mixed in to commands via {@link picocli.CommandLine.Mixin} for easy reuse.
 */
public class ClientOptionsMixin {

	/**
	 * Stays empty unless --prepend-user-agent appears on the command line.
	 */
	private ImmutableList<String> userAgentsToPrepend = ImmutableList.of();

	@Option(names = "--prepend-user-agent", hidden = true, description = "Prepends information to the User-Agent HTTP header.")
	public void setUserAgentsToPrepend(List<String> userAgentsToPrepend) {
		// Copies into an immutable list, so later changes to the list picocli passed in do not
		// reach the stored value.
		this.userAgentsToPrepend = ImmutableList.copyOf(userAgentsToPrepend);
	}

	/**
	 * The {@code Product/Version} pieces that should be prepended to the User-Agent header.
	 * <p>
	 * The returned list will be empty unless the user specifies {@code --prepend-user-agent} explicitly. No sanity
	 * checking of the list is performed.
	 */
	public ImmutableList<String> getUserAgentsToPrepend() {
		return userAgentsToPrepend;
	}
}
