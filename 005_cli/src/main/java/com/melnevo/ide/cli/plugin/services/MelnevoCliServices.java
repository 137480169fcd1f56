package com.melnevo.ide.cli.plugin.services;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.cli.browser.options.BrowserOptionsMixin;
import com.melnevo.ide.cli.browser.services.AwtDesktopWebBrowserService;
import com.melnevo.ide.cli.browser.services.PrintingWebBrowserService;
import com.melnevo.ide.cli.client.options.ClientOptionsMixin;
import com.melnevo.ide.cli.commands.RootCommand;
import com.melnevo.ide.cli.mappings.options.MappingsOptionsMixin;
import com.melnevo.ide.cli.mappings.services.BranchOverridingResourceMappingService;
import com.melnevo.ide.cli.notification.options.NotificationOptionsMixin;
import com.melnevo.ide.cli.notification.services.MelnevoCliJsonNotificationService;
import com.melnevo.ide.cli.notification.services.MelnevoCliNotificationService;
import com.melnevo.ide.cli.servers.options.ServersOptionsMixin;
import com.melnevo.ide.cli.servers.services.FallbackCredentialsMelnevoServerManager;
import com.melnevo.ide.cli.servers.services.MelnevoCliProxyCredentialsService;
import com.melnevo.ide.commons.browser.services.IWebBrowserService;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.impl.FetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.impl.FindingFetchStateService;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.impl.MelnevoTomlResourceMappingService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.ProxyCredentials;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.InMemoryServerPropertiesCache;
import com.melnevo.ide.commons.servers.services.impl.InMemoryMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.impl.JvmTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.MultiTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.OsTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.commons.vcs.services.GenericSupportedCheckouts;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;
import com.melnevo.ide.commons.vcs.services.impl.CheckoutFactoryImpl;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.stream.Stream;

import picocli.CommandLine;

/** Centralized factory (service locator) for common service implementations needed for the Melnevo CLI plugin. */
public class MelnevoCliServices {

	/**
	 * Creates a new instance of the default notification service implementation. The actual type of the
	 * INotificationService instance created depends on the output format specified on the command line via
	 * {@link NotificationOptionsMixin#getOutputFormat()}.
	 *
	 * @param commandLine
	 *            The command line.
	 * @param notificationOptions
	 *            The {@link NotificationOptionsMixin} defining the output format.
	 */
	public static INotificationService createNotificationService(
			CommandLine commandLine,
			NotificationOptionsMixin notificationOptions
	) {
		// This switch expression has no default branch, so adding a constant to the output format
		// enum stops compilation until a matching case is added here.
		return switch (notificationOptions.getOutputFormat()) {
			case STANDARD -> new MelnevoCliNotificationService(commandLine);
			case INTERNAL_VSCODE -> new MelnevoCliJsonNotificationService(commandLine);
		};
	}

	/** Creates a new instance of the default task executor implementation. */
	public static ITaskExecutor createTaskExecutor() {
		return new MelnevoCliTaskExecutor();
	}

	/**
	 * Creates a new instance of the default web browser service implementation. The actual type of the
	 * IWebBrowserService instance created depends on the value of {@link BrowserOptionsMixin#isOnlyPrintUrl()}.
	 *
	 * @param commandLine
	 *            The command line.
	 * @param browserOptions
	 *            The {@link BrowserOptionsMixin} indicating whether to print or open the URL.
	 */
	public static IWebBrowserService createWebBrowserService(CommandLine commandLine, BrowserOptionsMixin browserOptions) {
		if (browserOptions.isOnlyPrintUrl()) {
			// The URL is written to the command line's output stream instead of being opened.
			return new PrintingWebBrowserService(commandLine.getOut());
		} else {
			return new AwtDesktopWebBrowserService();
		}
	}

	/**
	 * Creates a new instance of the default resource resolution service implementation.
	 *
	 * @param fileEncoding
	 *            The charset to use for reading {@link java.io.File}s.
	 */
	public static IResourceResolutionService createResourceResolutionService(Charset fileEncoding) {
		// The given charset is used when reading files, so a wrong value affects every file
		// resolved through this service.
		return new MelnevoCliResourceResolutionService(fileEncoding);
	}

	/** Creates a new instance of the default checkout factory implementation. */
	public static ICheckoutFactory createCheckoutFactory() {
		// Only generic Git and SVN checkouts are recognized by this factory.
		return new CheckoutFactoryImpl(new ISupportedCheckout[] {
				GenericSupportedCheckouts.GENERIC_GIT, GenericSupportedCheckouts.GENERIC_SVN});
	}

	/**
	 * Creates a new instance of the default melnevo server manager implementation, which also takes into account the
	 * servers and user/accessKey properties specified on the command line.
	 *
	 * @param serversOptions
	 *            The {@link ServersOptionsMixin} containing the user/accessKey and servers info to put into the
	 *            {@link InMemoryMelnevoServerManager}.
	 */
	public static IMelnevoServerManager createMelnevoServerManager(ServersOptionsMixin serversOptions) {
		IMelnevoServerManager serverManager = new InMemoryMelnevoServerManager();

		// Fallback credentials are installed only when both user and access key are given; if only
		// one of them is set, it is silently ignored.
		if (serversOptions.getUser().isPresent() && serversOptions.getAccessKey().isPresent()) {
			String username = serversOptions.getUser().get();
			String accessKey = serversOptions.getAccessKey().get();
			// The wrapping happens before the loop below, so the servers are stored through the
			// same manager that is returned.
			serverManager = new FallbackCredentialsMelnevoServerManager(serverManager, username, accessKey);
		}

		// With no servers on the command line, the manager starts with no stored credentials.
		for (MelnevoServerCredentials melnevoServer : serversOptions.getServers()) {
			serverManager.storeCredentials(melnevoServer);
		}

		return serverManager;
	}

	/** Creates a new instance of the default proxy credentials service. */
	public static IProxyCredentialsService createProxyCredentialsService(ServersOptionsMixin serversOptions) {
		// This stays null when no proxy URL is given, and the proxy auth header is then not read
		// at all.
		ProxyCredentials proxyCredentials = null;
		if (serversOptions.getProxyServerUrl() != null) {
			URI proxyUrl = serversOptions.getProxyServerUrl();
			String proxyAuthHeader = serversOptions.getProxyAuthHeader();
			proxyCredentials = new ProxyCredentials(proxyUrl, proxyAuthHeader);
		}
		return new MelnevoCliProxyCredentialsService(proxyCredentials);
	}

	/**
	 * Creates a new instance of the default trusted certificates service. This includes loading certificates from the
	 * JVM in which the CLI is running as well as from the operating system.
	 */
	public static ITrustedCertificatesService createTrustedCertificatesService() {
		// Certificates from both the JVM and the operating system are combined in one service.
		return new MultiTrustedCertificatesService(new ITrustedCertificatesService[] {
				new JvmTrustedCertificatesService(), new OsTrustedCertificatesService()
		});
	}

	/** Creates new instances of all server settings services which usually are initialized together. */
	public static ImmutableSet<? extends IPluginService> createServerSettingsServices(ServersOptionsMixin serversOptions) {
		// Each call builds fresh instances, so these are distinct from any manager or service
		// obtained by calling the individual factory methods separately.
		return ImmutableSet.of(
				createMelnevoServerManager(serversOptions),
				createProxyCredentialsService(serversOptions),
				createTrustedCertificatesService()
		);
	}

	/** Creates a new instance of the default server properties cache implementation. */
	public static IPluginService createServerPropertiesCache() {
		return new InMemoryServerPropertiesCache();
	}

	/** Creates a new instance of the default server state broadcast service implementation. */
	public static IServerStateBroadcastService createServerStateBroadcastService() {
		return new ServerStateBroadcastService();
	}

	/** Creates a new instance of the default {@link MelnevoConnectorService} implementation. */
	public static IMelnevoConnectorService createMelnevoConnectorService(
			IServerStateBroadcastService broadcastService,
			INotificationService notificationService,
			ClientOptionsMixin clientOptions
	) {
		// User agents from the command line come first, followed by the CLI's own, the Java and
		// the OS agents. For example, one prepended agent "X" gives the array [X, cli, java, os],
		// four entries in all.
		Stream<String> prependUserAgents = clientOptions.getUserAgentsToPrepend().stream();
		Stream<String> defaultUserAgents = Stream.of(
				MelnevoConnectorService.buildUserAgent(
						"com.melnevo.ide.cli",
						RootCommand.EXECUTABLE_VERSION,
						null
				),
				MelnevoConnectorService.buildJavaUserAgent(),
				MelnevoConnectorService.buildOsUserAgent()
		);
		// Both streams are consumed here exactly once, so they must not be reused afterwards.
		String[] userAgents = Stream.concat(prependUserAgents, defaultUserAgents).toArray(String[]::new);

		// The client version is parsed from the same executable version string that goes into the
		// CLI user agent above.
		return new MelnevoConnectorService(
				MelnevoVersion.fromString(RootCommand.EXECUTABLE_VERSION),
				broadcastService,
				notificationService,
				userAgents
		);
	}

	/** Creates a new instance of the default resource mapping service implementation. */
	public static IResourceMappingService createResourceMappingService(MappingsOptionsMixin mappingsOptions) {
		// Always the base service; it is wrapped below only when a branch override is set.
		IResourceMappingService resourceMappingService = new MelnevoTomlResourceMappingService();
		String branchOverride = mappingsOptions.getBranchOverride();

		// Wrap the mapping service with a branch-overriding mapping service if the user specifies a branch override
		if (branchOverride != null) {
			resourceMappingService = new BranchOverridingResourceMappingService(
					resourceMappingService, branchOverride
			);
		}

		return resourceMappingService;
	}

	/** Creates a new instance of the default finding fetch state service implementation. */
	public static IFindingFetchStateService createFindingFetchStateService() {
		return new FindingFetchStateService();
	}

	/** Creates a new instance of the default fetch findings task cache implementation. */
	public static IFetchFindingsTaskCache createFetchFindingsTaskCache() {
		return new FetchFindingsTaskCache();
	}
}
