/*
 * Builds the service registry for picocli-driven CLI commands, picking each implementation from a
 * parsed option group. The CommandLine given at construction is shared: notification services
 * write through it, and the printing browser service uses its output stream. Each with-method
 * registers into the base class's registry and returns this for chaining. withClientServices looks
 * up the notification and server-state broadcast services from that registry, so
 * withNotificationServices and withServersServices must be called first.
 */
package com.melnevo.ide.cli.plugin;

import com.melnevo.ide.cli.browser.options.BrowserOptions;
import com.melnevo.ide.cli.browser.services.AwtDesktopWebBrowserService;
import com.melnevo.ide.cli.browser.services.PrintingWebBrowserService;
import com.melnevo.ide.cli.client.options.ClientOptions;
import com.melnevo.ide.cli.commands.RootCommand;
import com.melnevo.ide.cli.mappings.options.MappingsOptions;
import com.melnevo.ide.cli.mappings.services.BranchOverridingResourceMappingService;
import com.melnevo.ide.cli.notification.options.NotificationOptions;
import com.melnevo.ide.cli.notification.services.MelnevoCliJsonNotificationService;
import com.melnevo.ide.cli.notification.services.MelnevoCliNotificationService;
import com.melnevo.ide.cli.plugin.services.CliMelnevoConnectorService;
import com.melnevo.ide.cli.servers.options.ServersOptions;
import com.melnevo.ide.cli.servers.services.MelnevoCliProxyCredentialsService;
import com.melnevo.ide.commons.browser.services.IWebBrowserService;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.impl.MelnevoTomlResourceMappingService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.ProxyCredentials;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.impl.InMemoryServerPropertiesCache;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;

import java.net.URI;
import java.util.Objects;

import picocli.CommandLine;

/**
 * The with-methods declared here each take their parsed option group, whereas the inherited ones
 * take none or a charset.
 */
public class PicocliServiceRegistryBuilder extends ServiceRegistryBuilderBase<PicocliServiceRegistryBuilder> {

	/**
	 * The constructor requires this to be non-null, and it is handed to the output-producing
	 * services created below.
	 */
	private final CommandLine commandLine;

	public PicocliServiceRegistryBuilder(CommandLine commandLine) {
		this.commandLine = Objects.requireNonNull(commandLine);
	}

	@Override
	protected PicocliServiceRegistryBuilder self() {
		return this;
	}

	/**
	 * Without a branch option this is the plain TOML mapping service; with one, say branch
	 * "release", BranchOverridingResourceMappingService wraps the TOML service and carries that
	 * branch.
	 */
	private static IResourceMappingService createResourceMappingService(MappingsOptions mappingsOptions) {
		IResourceMappingService resourceMappingService = new MelnevoTomlResourceMappingService();
		String branchOverride = mappingsOptions.branch();
		if (branchOverride != null) {
			resourceMappingService = new BranchOverridingResourceMappingService(resourceMappingService, branchOverride);
		}
		return resourceMappingService;
	}

	public PicocliServiceRegistryBuilder withNotificationServices(NotificationOptions notificationOptions) {
		registerService(createNotificationService(commandLine, notificationOptions));
		return this;
	}

	private static INotificationService createNotificationService(CommandLine commandLine,
																  NotificationOptions notificationOptions) {
		// This is a switch expression over the enum with no default, so adding a format constant
		// fails compilation until a case is added here; INTERNAL_VSCODE selects the JSON
		// notification service.
		return switch (notificationOptions.notificationFormat()) {
			case STANDARD -> new MelnevoCliNotificationService(commandLine);
			case INTERNAL_VSCODE -> new MelnevoCliJsonNotificationService(commandLine);
		};
	}

	public PicocliServiceRegistryBuilder withBrowserServices(BrowserOptions browserOptions) {
		registerService(createWebBrowserService(commandLine, browserOptions));
		return this;
	}

	private static IWebBrowserService createWebBrowserService(CommandLine commandLine, BrowserOptions browserOptions) {
		// With the only-print-URL option, URLs are written to the command line's output stream
		// instead of opening the desktop browser.
		if (browserOptions.onlyPrintUrl()) {
			return new PrintingWebBrowserService(commandLine.getOut());
		} else {
			return new AwtDesktopWebBrowserService();
		}
	}

	public PicocliServiceRegistryBuilder withServersServices(ServersOptions serversOptions) {
		// A missing user or access key becomes null; fallback credentials apply only when both are
		// given.
		registerService(createMelnevoServerManager(serversOptions.servers(),
				serversOptions.user().orElse(null), serversOptions.accesskey().orElse(null)));
		registerService(createProxyCredentialsService(serversOptions));
		registerService(createTrustedCertificatesService());
		registerService(new ServerStateBroadcastService());
		registerService(new InMemoryServerPropertiesCache());
		return this;
	}

	private static IProxyCredentialsService createProxyCredentialsService(ServersOptions serversOptions) {
		ProxyCredentials proxyCredentials = null;
		// Without a proxy URI the service receives null credentials; with one, the URI and auth
		// header are paired as given.
		if (serversOptions.proxy() != null) {
			URI proxyUrl = serversOptions.proxy();
			String proxyAuthHeader = serversOptions.proxyAuthHeader();
			proxyCredentials = new ProxyCredentials(proxyUrl, proxyAuthHeader);
		}
		return new MelnevoCliProxyCredentialsService(proxyCredentials);
	}

	/**
	 * Registers mapping services, optionally overriding the branch.
	 */
	public PicocliServiceRegistryBuilder withMappingServices(MappingsOptions mappingsOptions) {
		registerService(createResourceMappingService(mappingsOptions));
		return this;
	}

	/**
	 * Registers client services ({@link CliMelnevoConnectorService}).
	 * Must be called after registering services (they are looked up in the service registry).
	 */
	public PicocliServiceRegistryBuilder withClientServices(ClientOptions clientOptions) {
		// These lookups need the notification and server services registered earlier in the chain.
		var notificationService = getService(INotificationService.class);
		var broadcastService = getService(IServerStateBroadcastService.class);

		// User agents to prepend come from the client options, whereas the MCP builder passes an
		// empty list.
		registerService(new CliMelnevoConnectorService(
				MelnevoVersion.fromString(RootCommand.getBuildVersionNumber()),
				broadcastService, notificationService, clientOptions.userAgentsToPrepend()
		));
		return this;
	}
}
