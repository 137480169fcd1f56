package com.melnevo.ide.cli.plugin;

import com.melnevo.ide.cli.client.options.ClientOptions;
import com.melnevo.ide.cli.plugin.services.CliUserAgentStrategy;
import com.melnevo.ide.cli.plugin.services.MelnevoCliResourceResolutionService;
import com.melnevo.ide.cli.plugin.services.MelnevoCliTaskExecutor;
import com.melnevo.ide.cli.servers.options.ServersOptions;
import com.melnevo.ide.cli.servers.services.FallbackCredentialsMelnevoServerManager;
import com.melnevo.ide.cli.servers.services.MelnevoCliProxyCredentialsService;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.impl.FetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.impl.FindingFetchStateService;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.impl.ServiceRegistry;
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
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;
import com.melnevo.ide.commons.vcs.services.impl.CheckoutFactoryImpl;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A base class for constructing an {@link IServiceRegistry}. Subclasses should provide methods called with{Something}{Services} to register specific sets of {@link IPluginService}s.
 * <p>
 * When constructing the registry some services may depend on other services. The builder methods are designed to let the caller start from few services and continuously build up all dependencies.
 * <p>
 * Consider the following example: {@link #withClientServices(ClientOptions)} must be called after the {@link IServerStateBroadcastService} has been registered, as it uses it.
 * </p>
 */
public abstract class ServiceRegistryBuilderBase<SELF extends ServiceRegistryBuilderBase<SELF>> {

	/**
	 * One registry per builder; build() hands out this same instance, so registrations made after
	 * build() still change the returned registry.
	 */
	private final ServiceRegistry serviceRegistry = new ServiceRegistry();

	protected void registerService(IPluginService service) {
		serviceRegistry.registerService(service);
	}

	protected <T extends IPluginService> T getService(Class<T> serviceInterface) {
		return serviceRegistry.getService(serviceInterface);
	}

	/**
	 * Returns the builder itself so chaining the calls works without having to cast the result.
	 *
	 * @return this.
	 */
	protected abstract SELF self();

	/**
	 * Registers the services needed for executing tasks.
	 * <p>
	 * Registers the following services:
	 * <ul>
	 *     <li>{@link MelnevoCliTaskExecutor}</li>
	 * </ul>
	 *
	 * @return The builder.
	 */
	@SuppressWarnings("unchecked")
	public SELF withPluginServices() {
		// The registered executor runs each task on the calling thread.
		registerService(new MelnevoCliTaskExecutor());
		return self();
	}

	/**
	 * Registers services to operate on the file system. The fileEncoding is used to resolve the contents of files
	 * using the {@link MelnevoCliResourceResolutionService}. If none is provided the charset is detected, falling
	 * back to {@link Charset#defaultCharset()} if no particular one is found.
	 *
	 * @param fileEncoding the default file encoding to use when reading files
	 * @return The builder.
	 */
	@SuppressWarnings("unchecked")
	public SELF withFsServices(@Nullable Charset fileEncoding) {
		// A null encoding is passed through unchanged; the service then detects the charset per
		// file.
		registerService(new MelnevoCliResourceResolutionService(fileEncoding));
		return self();
	}

	/**
	 * Registers VCS services, most notable {@link CheckoutFactoryImpl}.
	 *
	 * @return The builder.
	 */
	@SuppressWarnings("unchecked")
	public SELF withVcsServices() {
		// Only generic Git and SVN checkouts are supported, in this order.
		registerService(new CheckoutFactoryImpl(
				new ISupportedCheckout[]{GenericSupportedCheckouts.GENERIC_GIT,
						GenericSupportedCheckouts.GENERIC_SVN}));
		return self();
	}

	/**
	 * Registers services to manage Melnevo servers, notable {@link IMelnevoServerManager}.
	 *
	 * @param serversOptions the options about Melnevo servers.
	 * @return The builder.
	 */
	public SELF withServersServices(ServersOptions serversOptions) {
		// Absent user or access key become null, and the fallback wrapper is applied only when
		// both are present. This method also registers the IServerStateBroadcastService that
		// withClientServices needs, so it must run before that method.
		registerService(
				createMelnevoServerManager(serversOptions.getServers(), serversOptions.getUser().orElse(null),
						serversOptions.getAccessKey().orElse(null)));
		registerService(createProxyCredentialsService(serversOptions));
		registerService(createTrustedCertificatesService());
		registerService(new ServerStateBroadcastService());
		registerService(new InMemoryServerPropertiesCache());
		return self();
	}

	/**
	 * Configured server credentials are stored through the outermost manager, after any fallback
	 * wrapping.
	 */
	private static IMelnevoServerManager createMelnevoServerManager(
			List<MelnevoServerCredentials> serversCredentials, @Nullable String fallbackUsername,
			@Nullable String fallbackAccessKey) {
		IMelnevoServerManager serverManager = new InMemoryMelnevoServerManager();

		// If only one of user and access key is given, no fallback credentials are used at all.
		if (fallbackUsername != null && fallbackAccessKey != null) {
			serverManager =
					new FallbackCredentialsMelnevoServerManager(serverManager, fallbackUsername, fallbackAccessKey, null,
							false);
		}

		for (MelnevoServerCredentials serverCredentials : serversCredentials) {
			serverManager.storeCredentials(serverCredentials);
		}

		return serverManager;
	}

	private static IProxyCredentialsService createProxyCredentialsService(ServersOptions serversOptions) {
		ProxyCredentials proxyCredentials = null;
		// Without a proxy URL the service gets null credentials, and the auth header is ignored
		// even if set.
		if (serversOptions.getProxy() != null) {
			URI proxyUrl = serversOptions.getProxy();
			String proxyAuthHeader = serversOptions.getProxyAuthHeader();
			proxyCredentials = new ProxyCredentials(proxyUrl, proxyAuthHeader);
		}
		return new MelnevoCliProxyCredentialsService(proxyCredentials);
	}

	private static ITrustedCertificatesService createTrustedCertificatesService() {
		// Combines the JVM trust store and the operating system trust store in one service.
		return new MultiTrustedCertificatesService(new ITrustedCertificatesService[]{
				new JvmTrustedCertificatesService(),
				new OsTrustedCertificatesService()
		});
	}

	/**
	 * Registers services to interact with the Melnevo server, which required the previous registration of all or
	 * certain services.
	 * <p>
	 * Required services:
	 * <ul>
	 *     <li>{@link IServerStateBroadcastService}</li>
	 * </ul>
	 * <p>
	 * Registers the following services:
	 * <ul>
	 *     <li>{@link com.melnevo.ide.commons.client.services.IMelnevoConnectorService}</li>
	 * </ul>
	 *
	 * @param clientOptions the options for the client.
	 * @return The builder.
	 */
	public SELF withClientServices(ClientOptions clientOptions) {
		// The broadcast service must already be registered by withServersServices.
		IServerStateBroadcastService broadcastService = getService(IServerStateBroadcastService.class);
		registerService(new MelnevoConnectorService(broadcastService,
				new CliUserAgentStrategy(clientOptions.getPrependUserAgent())));
		return self();
	}

	/**
	 * Registers services for managing the state of finding related task executing, most notably
	 * {@link FetchFindingsTaskCache}.
	 *
	 * @return The builder.
	 */
	public SELF withFindingsServices() {
		// These findings services have no dependencies on other registered services, so they can
		// be registered at any point.
		registerService(new FindingFetchStateService());
		registerService(new FetchFindingsTaskCache());
		return self();
	}

	/**
	 * Constructs the {@link IServiceRegistry} from all registered services.
	 *
	 * @return the populated registry.
	 */
	public IServiceRegistry build() {
		return serviceRegistry;
	}

}
