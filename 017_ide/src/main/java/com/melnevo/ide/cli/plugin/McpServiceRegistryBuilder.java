/*
 * Assembles the service registry for the MCP module from fixed implementations rather than parsed
 * command-line options. Notifications are captured by CapturingNotificationService, URLs go to the
 * AWT desktop browser, proxy credentials come from NoProxyCredentialsService, and the connector
 * gets no extra user agents. Each with-method registers into the registry held by the base class
 * and returns this, so calls chain before build(). withClientServices reads the notification and
 * broadcast services back out of that registry, so withNotificationServices and
 * withServersServices must run before it.
 */
package com.melnevo.ide.cli.plugin;

import com.melnevo.ide.cli.browser.services.AwtDesktopWebBrowserService;
import com.melnevo.ide.cli.commands.RootCommand;
import com.melnevo.ide.cli.notification.services.CapturingNotificationService;
import com.melnevo.ide.cli.plugin.services.CliMelnevoConnectorService;
import com.melnevo.ide.cli.servers.env.ServersEnvironmentVariables;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.mappings.services.impl.MelnevoTomlResourceMappingService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.impl.InMemoryServerPropertiesCache;
import com.melnevo.ide.commons.servers.services.impl.NoProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;

import java.util.List;

/**
 * Service registry builder to be used by the mcp module.
 */
public class McpServiceRegistryBuilder extends ServiceRegistryBuilderBase<McpServiceRegistryBuilder> {

	@Override
	protected McpServiceRegistryBuilder self() {
		// Returning this lets base-class methods typed as SELF keep the chain typed as
		// McpServiceRegistryBuilder.
		return this;
	}

	/**
	 * Registers notification services for MCP (capturing notifications).
	 */
	public McpServiceRegistryBuilder withNotificationServices() {
		registerService(new CapturingNotificationService());
		return this;
	}

	/**
	 * Registers browser services for MCP.
	 */
	public McpServiceRegistryBuilder withBrowserServices() {
		registerService(new AwtDesktopWebBrowserService());
		return this;
	}

	/**
	 * Registers server services.
	 */
	public McpServiceRegistryBuilder withServersServices(ServersEnvironmentVariables environment) {
		// A missing user or access key becomes null; the manager falls back to them only when both
		// are set.
		registerService(createMelnevoServerManager(environment.getServers(),
				environment.getUser().orElse(null), environment.getAccessKey().orElse(null)));
		registerService(new NoProxyCredentialsService());
		registerService(createTrustedCertificatesService());
		registerService(new ServerStateBroadcastService());
		registerService(new InMemoryServerPropertiesCache());
		return this;
	}

	/**
	 * Registers mapping services.
	 */
	public McpServiceRegistryBuilder withMappingServices() {
		registerService(new MelnevoTomlResourceMappingService());
		return this;
	}

	/**
	 * Registers client services ({@link CliMelnevoConnectorService}).
	 * Must be called after registering notification services and server services.
	 */
	public McpServiceRegistryBuilder withClientServices() {
		// Both lookups read services registered by earlier calls, which is why the call order
		// matters.
		var notificationService = getService(INotificationService.class);
		var broadcastService = getService(IServerStateBroadcastService.class);

		registerService(new CliMelnevoConnectorService(
				MelnevoVersion.fromString(RootCommand.getBuildVersionNumber()),
				broadcastService, notificationService, List.of()
		));
		return this;
	}
}
