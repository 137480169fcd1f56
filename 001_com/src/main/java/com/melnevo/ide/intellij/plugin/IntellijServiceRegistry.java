/*
 * Builds the plugin's complete set of services once, in the constructor, and answers lookups by
 * delegating to a private ServiceRegistry. Services are created in dependency order: the
 * broadcaster, findings cache and notification service come first because the connector,
 * persistence and settings services take them as constructor arguments. A single notification
 * service instance is passed to every service here that takes one. Notification display defaults
 * are registered last, after every service has been created.
 */
package com.melnevo.ide.intellij.plugin;

import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.services.impl.FindingsCacheService;
import com.melnevo.ide.commons.mappings.services.impl.IDEProjectSettingsService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.ServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;
import com.melnevo.ide.commons.plugin.services.impl.GenericWebBrowserService;
import com.melnevo.ide.commons.precommit.services.impl.PreCommitResultsStore;
import com.melnevo.ide.commons.servers.services.CachingMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.intellij.mappings.services.IntellijPrefixMappingService;
import com.melnevo.ide.intellij.notification.services.IntellijNotificationService;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.plugin.services.IntellijPersistenceService;
import com.melnevo.ide.intellij.plugin.services.IntellijResourceResolutionService;
import com.melnevo.ide.intellij.plugin.services.IntellijTaskExecutor;
import com.melnevo.ide.intellij.servers.services.IntellijMelnevoServerManager;
import com.melnevo.ide.intellij.vcs.services.IntelliJCheckoutFactory;

/**
 * Provides all services for the IntelliJ IDEs
 */
public class IntellijServiceRegistry implements IServiceRegistry {

	private final ServiceRegistry delegate = new ServiceRegistry();

	public IntellijServiceRegistry() {
		IServerStateBroadcastService broadcaster = new ServerStateBroadcastService();
		IFindingsCacheService findingsCacheService = new FindingsCacheService();
		INotificationService notificationService =
				new IntellijNotificationService();
		MelnevoConnectorService melnevoConnectorService =
				new MelnevoConnectorService(broadcaster, notificationService);
		// Persistence must exist before the settings service below, which takes it together with
		// the findings cache.
		IPersistenceService persistenceService = new IntellijPersistenceService(notificationService);
		IDEProjectSettingsService mappingStore =
				new IDEProjectSettingsService(persistenceService, findingsCacheService);

		// The broadcaster and findings cache are held as their own service interfaces, so they are
		// cast to IPluginService for registration.
		delegate.registerService((IPluginService) broadcaster);
		delegate.registerService((IPluginService) findingsCacheService);
		delegate.registerService(notificationService);
		delegate.registerService(melnevoConnectorService);
		delegate.registerService(persistenceService);
		delegate.registerService(mappingStore);

		delegate.registerService(new IntelliJCheckoutFactory());
		delegate.registerService(new PreCommitResultsStore());
		delegate.registerService(new IntellijTaskExecutor(notificationService));
		delegate.registerService(new GenericWebBrowserService(notificationService));
		delegate.registerService(new IntellijPrefixMappingService(notificationService));
		// Only the caching wrapper is registered, so lookups for the server manager receive the
		// cached view around the IntelliJ implementation.
		delegate.registerService(
				new CachingMelnevoServerManager(new IntellijMelnevoServerManager(notificationService)));
		delegate.registerService(new IntellijResourceResolutionService(notificationService));
		// This changes the global notification configuration, so each new registry applies those
		// display defaults again.
		NotificationUtils.registerNotificationSettings();
	}

	@Override
	public <T extends IPluginService> T getService(Class<T> type) {
		// The cast is unchecked and relies on the delegate returning an instance of the requested
		// type. A mismatch surfaces as a ClassCastException where the caller uses the result.
		return (T) delegate.getService(type);
	}

}
