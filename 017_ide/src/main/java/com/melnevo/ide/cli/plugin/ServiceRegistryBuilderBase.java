/*
 * Shared base for the CLI and MCP registry builders. It owns one ServiceRegistry, registers the
 * services both variants use, and offers static factories for the server manager and trusted
 * certificates that subclasses register themselves. The type parameter plus self() let base
 * with-methods return the concrete subclass, so a chain can mix base and subclass calls. build()
 * hands out the same registry instance the builder writes to, so any registration after build also
 * shows in the returned registry.
 */
package com.melnevo.ide.cli.plugin;

import com.melnevo.ide.cli.plugin.services.MelnevoCliResourceResolutionService;
import com.melnevo.ide.cli.plugin.services.MelnevoCliTaskExecutor;
import com.melnevo.ide.cli.servers.services.FallbackCredentialsMelnevoServerManager;
import com.melnevo.ide.commons.findings.services.impl.FetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.impl.FindingFetchStateService;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.impl.ServiceRegistry;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.InMemoryMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.impl.JvmTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.MultiTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.OsTrustedCertificatesService;
import com.melnevo.ide.commons.vcs.services.GenericSupportedCheckouts;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;
import com.melnevo.ide.commons.vcs.services.impl.CheckoutFactoryImpl;

import java.nio.charset.Charset;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class ServiceRegistryBuilderBase<SELF extends ServiceRegistryBuilderBase<SELF>> {

	/** Registry under construction. */
	private final ServiceRegistry serviceRegistry;

	protected ServiceRegistryBuilderBase() {
		// Each builder starts from its own empty registry.
		this.serviceRegistry = new ServiceRegistry();
	}

	/**
	 * Adds the given service to the registry under construction.
	 */
	protected void registerService(IPluginService service) {
		serviceRegistry.registerService(service);
	}

	/**
	 * Retrieves a registered service from the registry under construction.
	 */
	protected <T extends IPluginService> T getService(Class<T> serviceInterface) {
		// Subclasses use this to wire new services to ones registered earlier, as in the
		// client-services step.
		return serviceRegistry.getService(serviceInterface);
	}

	protected abstract SELF self();

	/**
	 * Registers plugin services ({@link ITaskExecutor}) in a headless environment.
	 */
	public SELF withPluginServices() {
		registerService(new MelnevoCliTaskExecutor());
		return self();
	}

	/**
	 * Registers general file system services ({@link IResourceResolutionService}) in a headless environment.
	 */
	public SELF withFsServices(@Nullable Charset fileEncoding) {
		// A null charset passes through, so the resolution service detects each file's encoding
		// and falls back to the platform default.
		registerService(new MelnevoCliResourceResolutionService(fileEncoding));
		return self();
	}

	public SELF withVcsServices() {
		// Only Git and SVN checkouts are supported here.
		registerService(new CheckoutFactoryImpl(
				new ISupportedCheckout[]{GenericSupportedCheckouts.GENERIC_GIT, GenericSupportedCheckouts.GENERIC_SVN}));
		return self();
	}

	protected static IMelnevoServerManager createMelnevoServerManager(
			List<MelnevoServerCredentials> serversCredentials,
			@Nullable String fallbackUsername,
			@Nullable String fallbackAccessKey) {
		IMelnevoServerManager serverManager = new InMemoryMelnevoServerManager();

		// Fallback wrapping requires both values; with a user but no access key, the plain
		// in-memory manager is returned.
		if (fallbackUsername != null && fallbackAccessKey != null) {
			serverManager = new FallbackCredentialsMelnevoServerManager(serverManager, fallbackUsername,
					fallbackAccessKey);
		}

		// Credentials are stored after wrapping, so they go through the fallback wrapper when one
		// exists; an empty list stores nothing.
		for (MelnevoServerCredentials serverCredentials : serversCredentials) {
			serverManager.storeCredentials(serverCredentials);
		}

		return serverManager;
	}

	protected static ITrustedCertificatesService createTrustedCertificatesService() {
		// Combines the JVM and operating-system certificate stores into one service.
		return new MultiTrustedCertificatesService(
				new JvmTrustedCertificatesService(),
				new OsTrustedCertificatesService()
		);
	}

	public SELF withFindingsServices() {
		registerService(new FindingFetchStateService());
		registerService(new FetchFindingsTaskCache());
		return self();
	}

	public IServiceRegistry build() {
		return serviceRegistry;
	}

}
