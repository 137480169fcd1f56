/*
 * Keeps one lazily built registry for the plug-in and fills it with every service in its private
 * constructor. Services are registered in groups: workspace and UI services, server and connection
 * services, checkout and mapping services, then findings and pre-commit stores. Some instances are
 * created once and handed to more than one consumer, so dependent services work on the very
 * objects that are also registered. Callers reach any service only through getInstance, which runs
 * the constructor on the first call.
 */
package com.melnevo.ide.eclipse.plugin;

import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.impl.CheckDescriptionStoreService;
import com.melnevo.ide.commons.findings.services.impl.FetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.impl.FindingFetchStateService;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.impl.ServiceRegistry;
import com.melnevo.ide.commons.precommit.services.impl.PreCommitResultsStore;
import com.melnevo.ide.commons.servers.services.impl.InMemoryServerPropertiesCache;
import com.melnevo.ide.commons.servers.services.impl.JvmTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.MultiTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.NoProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.impl.OsTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.commons.vcs.services.GenericSupportedCheckouts;
import com.melnevo.ide.commons.vcs.services.impl.CheckoutFactoryImpl;
import com.melnevo.ide.eclipse.client.services.EclipseUserAgentStrategy;
import com.melnevo.ide.eclipse.mappings.services.EclipseResourceMappingService;
import com.melnevo.ide.eclipse.notification.services.EclipseNotificationService;
import com.melnevo.ide.eclipse.plugin.services.EclipseResourceResolutionService;
import com.melnevo.ide.eclipse.plugin.services.EclipseTaskExecutor;
import com.melnevo.ide.eclipse.plugin.services.EclipseWebBrowserService;
import com.melnevo.ide.eclipse.servers.services.EclipseMelnevoServerManager;
import com.melnevo.ide.eclipse.vcs.subversive.SubversiveSupportedCheckout;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The services of the Eclipse plug-in, built once on first use: workspace-based resource resolution, tasks as
 * Eclipse jobs, notifications as dialogs and popups, servers in secure storage, Git (JGit), Subversive and SVNKit
 * checkouts, mappings from {@code .melnevo.toml} files (for ADT projects from their property page), the shared
 * findings services and the pre-commit results store.
 */
public final class EclipseServiceRegistry extends ServiceRegistry {

	/**
	 * Stays null until the first getInstance call and is only read or written inside that
	 * synchronized method, so the class lock guards every access.
	 */
	private static @Nullable EclipseServiceRegistry instance;

	private EclipseServiceRegistry() {
		// Kept in a local so that this same instance is registered here and also handed to the
		// mapping service further down.
		EclipseResourceResolutionService resolutionService = new EclipseResourceResolutionService();
		registerService(resolutionService);
		registerService(new EclipseTaskExecutor());
		registerService(new EclipseNotificationService());
		registerService(new EclipseWebBrowserService());

		registerService(new EclipseMelnevoServerManager());
		registerService(new InMemoryServerPropertiesCache());
		// Registers one service that combines the JVM certificate source and the operating system
		// certificate source.
		registerService(new MultiTrustedCertificatesService(new JvmTrustedCertificatesService(),
				new OsTrustedCertificatesService()));
		registerService(new NoProxyCredentialsService());
		ServerStateBroadcastService broadcastService = new ServerStateBroadcastService();
		// The broadcaster is registered through its IPluginService type, and the same object goes
		// to the connector on the next line, so the connector uses the broadcaster that is
		// registered.
		registerService((IPluginService) broadcastService);
		registerService(new MelnevoConnectorService(broadcastService, new EclipseUserAgentStrategy()));

		// Supports three checkout kinds, passed in this order: generic Git, Subversive and generic
		// SVN.
		registerService(new CheckoutFactoryImpl(GenericSupportedCheckouts.GENERIC_GIT,
				SubversiveSupportedCheckout.INSTANCE, GenericSupportedCheckouts.GENERIC_SVN));
		registerService(new EclipseResourceMappingService(resolutionService));

		registerService(new FindingFetchStateService());
		registerService(new FetchFindingsTaskCache());
		registerService(new CheckDescriptionStoreService());
		registerService(new PreCommitResultsStore());
	}

	/** Returns the registry of the plug-in, building it on first use. */
	public static synchronized EclipseServiceRegistry getInstance() {
		// Because the method is synchronized, two threads that call it at the same moment still
		// build only one registry, and the constructor runs once.
		if (instance == null) {
			instance = new EclipseServiceRegistry();
		}
		return instance;
	}
}
