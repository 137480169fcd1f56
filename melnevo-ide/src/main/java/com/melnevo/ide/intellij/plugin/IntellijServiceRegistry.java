/*
 * Builds and hands out the plugin's service registries at two scopes. The application registry and
 * each project's registry are fetched from the IntelliJ service container by the IServiceRegistry
 * key. A project lookup wraps both in a MultiServiceRegistry, with the project registry listed
 * first. ApplicationScope fills its registry with services shared across projects, such as server
 * management, certificate sources and the connector. ProjectScope adds per-project services such
 * as checkout detection, resource mappings and finding state.
 */
package com.melnevo.ide.intellij.plugin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.impl.CheckDescriptionStoreService;
import com.melnevo.ide.commons.findings.services.impl.FetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.impl.FindingFetchStateService;
import com.melnevo.ide.commons.mappings.services.impl.MelnevoTomlResourceMappingService;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.impl.MultiServiceRegistry;
import com.melnevo.ide.commons.plugin.impl.ServiceRegistry;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.InMemoryServerPropertiesCache;
import com.melnevo.ide.commons.servers.services.impl.JvmTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.MultiTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.NoProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.impl.OsTrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.commons.vcs.services.GenericSupportedCheckouts;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;
import com.melnevo.ide.commons.vcs.services.impl.CheckoutFactoryImpl;
import com.melnevo.ide.intellij.client.services.IntellijUserAgentStrategy;
import com.melnevo.ide.intellij.findings.problems.FindingsExternalAnnotatorTrigger;
import com.melnevo.ide.intellij.notification.services.IntellijNotificationService;
import com.melnevo.ide.intellij.plugin.services.IntellijResourceResolutionService;
import com.melnevo.ide.intellij.plugin.services.IntellijTaskExecutor;
import com.melnevo.ide.intellij.plugin.services.IntellijWebBrowserService;
import com.melnevo.ide.intellij.servers.services.IntellijMelnevoServerManager;
import com.melnevo.ide.intellij.servers.services.IntellijTrustedCertificatesService;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Registry for {@link IPluginService}s. */
public class IntellijServiceRegistry {

	/** Returns the registry that is scoped to the application. */
	public static IServiceRegistry forApplicationScope() {
		// A null project makes getInstance skip the project lookup and return the application
		// registry alone.
		return getInstance(null);
	}

	/** Returns the registry that is scoped to the given {@link Project}. */
	public static IServiceRegistry forProjectScope(Project project) {
		// Rejects null up front, since a null project would otherwise silently select the
		// application scope.
		return getInstance(Objects.requireNonNull(project));
	}

	private static IServiceRegistry getInstance(@Nullable Project project) {
		IServiceRegistry applicationScope = ApplicationManager.getApplication().getService(IServiceRegistry.class);
		if (project == null) {
			return applicationScope;
		} else {
			IServiceRegistry projectScope = project.getService(IServiceRegistry.class);
			// The project registry comes first in the array, ahead of the application one, so the
			// combined registry sees both the per-project and the shared services.
			return new MultiServiceRegistry(new IServiceRegistry[] { projectScope, applicationScope });
		}
	}

	private static class ApplicationScope extends ServiceRegistry {

		private ApplicationScope() {
			registerService(new IntellijResourceResolutionService());
			registerService(new IntellijTaskExecutor());
			// The notification service gets no project here, unlike the one built in ProjectScope.
			registerService(new IntellijNotificationService(null));
			registerService(new IntellijWebBrowserService());
			registerService(new IntellijMelnevoServerManager());
			registerService(new InMemoryServerPropertiesCache());
			// Trusted certificates come from three sources combined into one service: IntelliJ's
			// own store, the JVM's and the operating system's, in that order.
			registerService(new MultiTrustedCertificatesService(new ITrustedCertificatesService[] {
					new IntellijTrustedCertificatesService(), new JvmTrustedCertificatesService(),
					new OsTrustedCertificatesService() }));
			registerService(new NoProxyCredentialsService());
			// One broadcast instance is both registered and passed to the connector, so the
			// connector and anything fetching the broadcast service from the registry share the
			// same object. The cast only hands it to registerService as a plugin service.
			IServerStateBroadcastService broadcastService = new ServerStateBroadcastService();
			registerService((IPluginService) broadcastService);
			registerService(new MelnevoConnectorService(broadcastService, new IntellijUserAgentStrategy()));
			registerService(new FetchFindingsTaskCache());
		}
	}

	private static class ProjectScope extends ServiceRegistry {
		
		/**
		 * Each project gets its own instances, including its own resource resolution service and a
		 * project-bound notification service, alongside those of the application scope.
		 */
		private ProjectScope(Project project) {
			registerService(new IntellijResourceResolutionService());
			registerService(new IntellijNotificationService(project));
			// Checkouts are recognised only for generic Git and SVN.
			registerService(new CheckoutFactoryImpl(new ISupportedCheckout[] { GenericSupportedCheckouts.GENERIC_GIT,
					GenericSupportedCheckouts.GENERIC_SVN }));
			registerService(new MelnevoTomlResourceMappingService());
			registerService(createFindingFetchStateService(project));
			registerService(new CheckDescriptionStoreService());
		}

		private static FindingFetchStateService createFindingFetchStateService(Project project) {
			FindingFetchStateService service = new FindingFetchStateService();
			// Ties this project's finding state service to FindingsExternalAnnotatorTrigger for
			// the same project before the service is registered.
			FindingsExternalAnnotatorTrigger.register(service, project);
			return service;
		}
	}

}
