/*
 * Supplies the user-agent strings that the inherited connector sends on HTTP requests: one plugin
 * agent built from the CLI build version, plus IDE agents fixed when the service is constructed.
 */
package com.melnevo.ide.cli.plugin.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.commands.RootCommand;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorServiceBase;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;

import java.util.List;

/**
 * {@link com.melnevo.ide.commons.client.services.impl.MelnevoConnectorServiceBase} implementation for command line plugins.
 */
public class CliMelnevoConnectorService extends MelnevoConnectorServiceBase {

	private final ImmutableList<String> ideUserAgents;

	/**
	 * See {@link MelnevoConnectorServiceBase#MelnevoConnectorServiceBase(MelnevoVersion, IServerStateBroadcastService, INotificationService)}.
	 *
	 * @param ideUserAgents the IDE user agents to transmit on HTTP requests.
	 */
	public CliMelnevoConnectorService(MelnevoVersion pluginVersion,
										IServerStateBroadcastService stateBroadcast,
										INotificationService notificationService,
										List<String> ideUserAgents) {
		super(pluginVersion, stateBroadcast, notificationService);
		// Guava copies the caller's list here, so later edits to it do not change the agents sent;
		// a null list or null element throws NullPointerException.
		this.ideUserAgents = ImmutableList.copyOf(ideUserAgents);
	}

	@Override
	protected ImmutableList<String> getPluginUserAgents() {
		// Builds a new single-element list on every call, reading the build version from
		// RootCommand each time.
		return ImmutableList.of(
				createUserAgent("com.melnevo.ide.cli", RootCommand.getBuildVersionNumber(),
						"melnevo-dev"));
	}

	@Override
	protected ImmutableList<String> getIdeUserAgents() {
		// Returns the same immutable copy on every call, so callers cannot alter it.
		return ideUserAgents;
	}

}
