/*
 * Builds IntelliJ-backed service registries at two scopes. getInstance always fetches the
 * application registry as an IntelliJ application service; when a project is given, it wraps the
 * project's registry and the application one in a CombinedScope that searches project services
 * first. ApplicationScope registers the shared services, including a connector whose user-agent
 * strings come from plugin and IDE descriptors via getPluginInformation. ProjectScope reads the
 * server manager from the application scope, so that registry must be reachable first, and it
 * migrates legacy mapping settings before registering the toml mapping service.
 */
package com.melnevo.ide.intellij.plugin;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.impl.CheckDescriptionStoreService;
import com.melnevo.ide.commons.findings.services.impl.FetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.impl.FindingFetchStateService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.SettingsMigrationUtils;
import com.melnevo.ide.commons.mappings.services.impl.MelnevoTomlResourceMappingService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.impl.ServiceRegistry;
import com.melnevo.ide.commons.servers.services.CachingMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.commons.vcs.services.GenericSupportedCheckouts;
import com.melnevo.ide.config.MelnevoConfig;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.notification.services.IntellijNotificationService;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.plugin.services.IntelliJLegacySettings;
import com.melnevo.ide.intellij.plugin.services.IntellijResourceResolutionService;
import com.melnevo.ide.intellij.plugin.services.IntellijTaskExecutor;
import com.melnevo.ide.intellij.plugin.services.IntellijWebBrowserService;
import com.melnevo.ide.intellij.servers.services.IntellijMelnevoServerManager;
import com.melnevo.ide.intellij.vcs.services.FlushingCheckoutFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provides access to a project and application scoped {@link IServiceRegistry}.
 */
public class IntellijServiceRegistry {

	private static final Logger LOGGER = LogManager.getLogger(IntellijServiceRegistry.class);

	/**
	 * Returns the service registry for the application scope.
	 */
	public static IServiceRegistry forApplicationScope() {
		// A null project makes getInstance return the application registry alone, without wrapping
		// it.
		return getInstance(null);
	}

	/**
	 * Returns the service registry for the project scope. It contains all services of the application, plus the
	 * services that are project-specific.
	 */
	public static IServiceRegistry forProjectScope(Project project) {
		// Rejecting null here matters because getInstance treats null as a request for the
		// application scope, so a missing project would otherwise silently lose its
		// project-specific services.
		Preconditions.checkNotNull(project);
		return getInstance(project);
	}

	/** Ensures that project/application scope is consistent by accessing registry via the IntelliJ API. */
	private static IServiceRegistry getInstance(@Nullable Project project) {
		IServiceRegistry applicationScope = ApplicationManager.getApplication().getService(IServiceRegistry.class);
		if (project == null) {
			return applicationScope;
		}
		IServiceRegistry projectScope = project.getService(IServiceRegistry.class);
		// Project scope comes first, so a type registered in both scopes resolves to the project
		// version. For example, IntellijNotificationService is built with the project there but
		// with null in the application scope.
		return new CombinedScope(projectScope, applicationScope);
	}

	private static class ApplicationScope extends ServiceRegistry {

		private ApplicationScope() {
			registerService(new IntellijResourceResolutionService());
			registerService(new IntellijTaskExecutor());
			// Built with a null project, so this notification service is not tied to any project;
			// ProjectScope registers a project-bound one that shadows it.
			registerService(new IntellijNotificationService(null));
			registerService(new IntellijWebBrowserService());
			// The IntelliJ server manager is wrapped in the caching manager, and ProjectScope
			// later looks this wrapper up through IMelnevoServerManager.
			registerService(new CachingMelnevoServerManager(new IntellijMelnevoServerManager()));
			IServerStateBroadcastService broadcastService = new ServerStateBroadcastService();
			registerService(broadcastService);
			// The connector receives the same broadcast instance that was just registered, so
			// lookups of IServerStateBroadcastService return the object the connector was given.
			registerService(createMelnevoConnectorService(broadcastService));
			registerService(new FetchFindingsTaskCache());

			// Runs after every application service has been registered.
			NotificationUtils.registerNotificationSettings();
		}

		private static MelnevoConnectorService createMelnevoConnectorService(
				IServerStateBroadcastService broadcastService) {
			// Id, version and name all come from the descriptor of the plugin that owns this
			// class; each one is null if no descriptor is found.
			String pluginUserAgent = MelnevoConnectorService.buildUserAgent(
					getPluginInformation(IntellijServiceRegistry.class, plugin -> plugin.getPluginId().getIdString()),
					getPluginInformation(IntellijServiceRegistry.class, PluginDescriptor::getVersion),
					getPluginInformation(IntellijServiceRegistry.class, PluginDescriptor::getName));
			// Only the id comes from a descriptor, the one owning ApplicationInfo. Version and
			// name are read from ApplicationInfo directly.
			String ideUserAgent = MelnevoConnectorService.buildUserAgent(
					getPluginInformation(ApplicationInfo.class, plugin -> plugin.getPluginId().getIdString()),
					ApplicationInfo.getInstance().getStrictVersion(),
					ApplicationInfo.getInstance().getVersionName());
			String javaUserAgent = MelnevoConnectorService.buildJavaUserAgent();

			return new MelnevoConnectorService(broadcastService, pluginUserAgent, ideUserAgent, javaUserAgent);
		}

	}

	/**
	 * Maps the class name to its plugin id, or to the platform's id, then loads that descriptor.
	 * The getter runs only when a descriptor exists; otherwise the result is null.
	 */
	private static <T> @Nullable T getPluginInformation(Class<?> clazz, Function<IdeaPluginDescriptor, T> getter) {
		PluginId pluginId = PluginManagerCore.getPluginOrPlatformByClassName(clazz.getName());
		IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(pluginId);
		if (plugin != null) {
			return getter.apply(plugin);
		}
		return null;
	}

	/**
	 * A project-scope service registry containing services that are specific to the project only.
	 */
	private static class ProjectScope extends ServiceRegistry {

		private ProjectScope(Project project) {
			// Fetched from the application scope, so both the migration and the mapping service
			// below use the caching manager registered there.
			IMelnevoServerManager serverManager = forApplicationScope().getService(IMelnevoServerManager.class);
			registerService(new IntellijResourceResolutionService());
			registerService(new IntellijNotificationService(project));
			registerService(new FlushingCheckoutFactory(GenericSupportedCheckouts.GENERIC_GIT,
					GenericSupportedCheckouts.GENERIC_SVN));
			// Migration runs before the mapping service is constructed, so any .melnevo.toml
			// files it writes already exist at that point.
			migrateLegacySettings(project, serverManager);
			registerService(new MelnevoTomlResourceMappingService(serverManager));
			registerService(new FindingFetchStateService());
			registerService(new CheckDescriptionStoreService());
		}

	}

	/** Looks up services in its delegates, in the given order. */
	private static class CombinedScope implements IServiceRegistry {

		private final ImmutableList<IServiceRegistry> delegates;

		private CombinedScope(IServiceRegistry... delegates) {
			// Copying into an ImmutableList fixes the lookup order. Guava also rejects null
			// elements, so a missing delegate fails here rather than at lookup.
			this.delegates = ImmutableList.copyOf(delegates);
		}

		@Override
		public <T extends IPluginService> boolean hasService(Class<T> serviceInterface) {
			// Returns true as soon as any delegate reports the service; the remaining delegates
			// are not consulted.
			for (IServiceRegistry delegate : delegates) {
				if (delegate.hasService(serviceInterface)) {
					return true;
				}
			}
			return false;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T extends IPluginService> T getService(Class<T> serviceInterface) {
			for (IServiceRegistry delegate : delegates) {
				if (delegate.hasService(serviceInterface)) {
					// The first delegate in order that has the service supplies it, so project
					// services shadow application services of the same type.
					return delegate.getService(serviceInterface);
				}
			}
			// Reached only when no delegate has the service, so callers can check hasService first
			// to avoid the exception.
			throw new IllegalStateException("Could not find service for " + serviceInterface);
		}

	}

	private static void migrateLegacySettings(Project project, IMelnevoServerManager serverManager) {
		try {
			doMigrateLegacySettings(project, serverManager);
		} catch (Exception e) {
			// Every failure is logged and swallowed, so ProjectScope still registers its remaining
			// services when migration breaks.
			LOGGER.catching(e);
		}
	}

	private static void doMigrateLegacySettings(Project project, IMelnevoServerManager serverManager) {
		@Nullable ResourceReference projectRoot =
				ResourceReferences.fromVirtualFile(project.getBaseDir()).orElse(null);
		// When the project's base directory cannot be turned into a resource reference, there is
		// no location to look for legacy settings, and the step ends.
		if (projectRoot == null) {
			return;
		}
		Path legacySettingsFile = IntelliJLegacySettings.getProjectMappingSettingsFile(projectRoot).toPath();
		// A missing or unreadable legacy file ends migration before any loading or conversion is
		// attempted.
		if (!Files.isReadable(legacySettingsFile)) {
			LOGGER.debug("No mappings file to migrate: {}", legacySettingsFile);
			return;
		}
		IDEProjectSettings legacySettings = IntelliJLegacySettings.loadSettings(project, projectRoot);

		List<MelnevoConfig> convertedSettings = SettingsMigrationUtils.convertLegacySettings(legacySettings,
				projectRoot, serverManager);
		// An empty conversion returns before the delete below, so the legacy file stays in place.
		if (convertedSettings.isEmpty()) {
			return;
		}
		List<Path> writtenPaths = SettingsMigrationUtils.writeMelnevoTomls(convertedSettings);
		// The balloon appears only when files were written; paths are sorted so the listing order
		// is stable.
		if (!writtenPaths.isEmpty()) {
			NotificationUtils.displayBalloon(NotificationType.INFORMATION, project,
					"Project Mappings Have Been Auto-Migrated",
					"Your existing Melnevo > Project Mapping settings have been automatically migrated to "
							+ ".melnevo.toml format. Please check the following files "
							+ "into version control:\n"
							+ writtenPaths.stream().sorted().map(Path::toString).collect(Collectors.joining(", ")),
					"Consult the Melnevo documentation",
					e -> BrowserUtil.browse(SettingsMigrationUtils.MELNEVO_TOML_DOCS));
		}
		// Deletion happens whenever the conversion was non-empty, even if no file was written.
		// Once the file is gone, the readability check above stops later runs from migrating
		// again. A failed delete is logged and not rethrown.
		try {
			Files.delete(legacySettingsFile);
		} catch (IOException e) {
			LOGGER.catching(e);
			LOGGER.error("Could not delete migrated mappings file: {}", legacySettingsFile);
		}
	}
}
