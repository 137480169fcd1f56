package com.melnevo.ide.cli.plugin.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.commands.RootCommand;
import com.melnevo.ide.commons.client.services.UserAgentProduct;
import com.melnevo.ide.commons.client.services.impl.UserAgentStrategyBase;

import java.util.Objects;

/**
 * The User-Agent of the command-line client: {@code com.melnevo.ide.cli/<version> (melnevo-dev)}, then the
 * products given with {@code --prepend-user-agent}.
 */
public class CliUserAgentStrategy extends UserAgentStrategyBase {

	private final ImmutableList<UserAgentProduct> prependedProducts;

	/** @param prependedProducts the products given on the command line. */
	public CliUserAgentStrategy(ImmutableList<UserAgentProduct> prependedProducts) {
		this.prependedProducts = Objects.requireNonNull(prependedProducts);
	}

	@Override
	protected ImmutableList<UserAgentProduct> getPluginProducts() {
		return ImmutableList.of(new UserAgentProduct("com.melnevo.ide.cli",
				RootCommand.findBuildVersionNumber().orElse(null), "melnevo-dev"));
	}

	@Override
	protected ImmutableList<UserAgentProduct> getIdeProducts() {
		return prependedProducts;
	}
}
