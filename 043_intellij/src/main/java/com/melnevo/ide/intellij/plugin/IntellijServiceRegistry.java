package com.melnevo.ide.intellij.plugin;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.services.impl.FindingsCacheService;
import com.melnevo.ide.commons.mappings.services.impl.IDEProjectSettingsService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.impl.ServiceRegistry;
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

import org.jetbrains.annotations.Nullable;

/**
 * {@link IServiceRegistry} backed by the IntelliJ service management. We use services
 * that have
 * <ul>
 * <li>application scope</li>
 * <li>project scope</li>
 * </ul>
 * For both scopes, we create two distinct service registries. When looking up a service, we <em>first</em> look into
 * the project, to account for multiple open projects.
 */
public class IntellijServiceRegistry {

	/** Returns the service registry to store application-scope services in. */
	public static IServiceRegistry forApplicationScope() {
		// Application scope has no combined lookup, so project-scope services are never visible
		// through this registry.
		return getInstance(null);
	}

	/**
	 * Returns the service registry to store services in that operate on the given project, see
	 * {@link IProjectAwareService}.
	 */
	public static IServiceRegistry forProjectScope(Project project) {
		// A null project would otherwise reach getInstance and silently return only the
		// application-scope registry.
		Preconditions.checkNotNull(project);
		return getInstance(project);
	}

	/**
	 * Tries to fetch an {@link IServiceRegistry}. If an {@link IProject} is given,
	 * the returned service registry will first try to retrieve any
	 * {@link IProjectAwareService} from the given project.
	 */
	private static IServiceRegistry getInstance(@Nullable Project project) {
		IServiceRegistry applicationScopeServiceRegistry = ApplicationManager.getApplication()
				.getComponent(IServiceRegistry.class);
		if (project == null) {
			return applicationScopeServiceRegistry;
		}

		IServiceRegistry projectScopeInstance = project.getComponent(IServiceRegistry.class);
		// The project registry comes first, so a service class registered in both scopes (for
		// example the notification service) resolves to the project's instance. Each call builds a
		// new combining wrapper.
		return new CombinedScope(projectScopeInstance, applicationScopeServiceRegistry);
	}

	/**
	 * Can contain all application scope services of the plugin (ones whose lifetime matches the application the plugin
	 * runs in). Application scope services do not have an {@link IProject}.
	 */
	private static class ApplicationScope extends ServiceRegistry {

		private ApplicationScope() {
			registerService(new IntellijResourceResolutionService());
			registerService(new IntellijTaskExecutor());
			// This notification service has no project and is shared by the browser service, the
			// server manager and the connector below, so it has to be created before any of them.
			INotificationService notificationService = new IntellijNotificationService(null);
			registerService(new GenericWebBrowserService(notificationService));
			registerService((IPluginService) notificationService);
			registerService(new IntelliJCheckoutFactory());

			IServerStateBroadcastService serverStateBroadcastService = new ServerStateBroadcastService();
			registerService((IPluginService) serverStateBroadcastService);

			// The IntelliJ server manager is wrapped in the caching manager, and the caching
			// manager is what gets registered.
			registerService(new CachingMelnevoServerManager(new IntellijMelnevoServerManager(notificationService)));
			registerService(new MelnevoConnectorService(serverStateBroadcastService, notificationService));
			registerService(new IntellijPrefixMappingService());

			NotificationUtils.registerNotificationSettings();
		}
	}

	/**
	 * Can contain all project scope services of the plugin (ones whose lifetime matches the
	 * {@link com.intellij.openapi.project.Project} the plugin is associated with).
	 */
	private static class ProjectScope extends ServiceRegistry {

		private ProjectScope(Project project) {
			// This project-bound notification service shadows the application-wide one for lookups
			// made through forProjectScope.
			INotificationService notificationService = new IntellijNotificationService(project);
			registerService((IPluginService) notificationService);
			// One findings cache instance is shared by the settings service and the pre-commit
			// store, so both work on the same cached data.
			IFindingsCacheService findingsCacheService = new FindingsCacheService();
			registerService((IPluginService) findingsCacheService);
			IPersistenceService persistenceService = new IntellijPersistenceService(notificationService);
			registerService(persistenceService);
			registerService(new IDEProjectSettingsService(persistenceService, findingsCacheService));
			registerService(new PreCommitResultsStore(findingsCacheService));
		}
	}

	/**
	 * Delegates all calls to inner delegates until it finds a delegate that knows the requested service.
	 */
	private static class CombinedScope implements IServiceRegistry {

		private final ImmutableList<IServiceRegistry> delegates;

		private CombinedScope(IServiceRegistry... services) {
			// ImmutableList.copyOf throws on null elements, so both the project and the
			// application registry must be present.
			this.delegates = ImmutableList.copyOf(services);
		}

		@Override
		public <T extends IPluginService> boolean hasService(Class<T> serviceClass) {
			// Returns true if any delegate knows the class, whatever the delegate order.
			for (IServiceRegistry delegate : delegates) {
				if (delegate.hasService(serviceClass)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public <T extends IPluginService> T getService(Class<T> serviceClass) {
			// The first delegate in list order that has the service wins, which makes project
			// scope take precedence over application scope.
			for (IServiceRegistry delegate : delegates) {
				if (delegate.hasService(serviceClass)) {
					return delegate.getService(serviceClass);
				}
			}
			// Never returns null. An unknown service class is an error.
			throw new IllegalArgumentException("Could not find service for " + serviceClass);
		}
	}
}
