/*
 * Flags a single finding on the server as false positive or tolerated, using the finding id,
 * rationale and path taken from the options. The path and its checked-out branch are mapped to a
 * server URL and a remote project and branch. Connection details for that server are then looked
 * up, and the server must be enabled before the connector service is called. Each failed step ends
 * the command early. A RationaleRequiredException becomes a warning notification, while other
 * exceptions from the connector propagate out of runWithServices.
 */
package com.melnevo.ide.cli.findings.commands;

import com.melnevo.ide.cli.client.options.ClientOptions;
import com.melnevo.ide.cli.commands.SubcommandBase;
import com.melnevo.ide.cli.mappings.options.MappingsOptions;
import com.melnevo.ide.cli.notification.options.NotificationOptions;
import com.melnevo.ide.cli.plugin.PicocliServiceRegistryBuilder;
import com.melnevo.ide.cli.servers.options.ServersOptions;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.RationaleRequiredException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.MappingServiceUtils;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.RationaleRequiredNotification;
import com.melnevo.ide.commons.notification.impl.ServerDisabledNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

/**
 * Allows to flag a finding as false positive or tolerated.
 */
@CommandLine.Command(name = "flag-finding", description = "Mark a finding as false positive or tolerated finding.", hidden = true)
public class FlagFindingSubcommand extends SubcommandBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@CommandLine.Mixin
	private FlagFindingSubcommandOptions subcommandOptions;

	@CommandLine.Mixin
	private ClientOptions clientOptions;

	@CommandLine.Mixin
	private MappingsOptions mappingsOptions;

	@CommandLine.Mixin
	private ServersOptions serversOptions;

	@CommandLine.Mixin
	private NotificationOptions notificationOptions;

	@Override
	public IServiceRegistry createServiceRegistry(CommandLine commandLine) {
		return new PicocliServiceRegistryBuilder(commandLine).withPluginServices()
				.withNotificationServices(this.notificationOptions)
				.withVcsServices()
				.withServersServices(this.serversOptions)
				.withMappingServices(this.mappingsOptions)
				.withClientServices(this.clientOptions)
				.withFindingsServices()
				.build();
	}

	@Override
	protected void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) throws Exception {
		INotificationService notificationService =
				serviceRegistry.getService(INotificationService.class);

		ICheckoutFactory checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		ResourceReference path = this.subcommandOptions.path();
		// When getCheckedOutBranch yields no branch, null is passed as the base branch in the
		// reference given to the mapping service.
		String baseBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, path).orElse(null);

		ResourceMappingResult mappingResult =
				MappingServiceUtils.getMappingResultOrReport(serviceRegistry.getService(IResourceMappingService.class),
						new VcsResourceReference(path, baseBranch),
						notificationService,
						this.notificationOptions.notificationCause(),
						ENotificationSeverity.WARNING).orElse(null);
		// An empty mapping result stops the command here with no further output from this method;
		// the mapping utility was given the notification service and WARNING severity for its own
		// reporting.
		if (mappingResult == null) {
			return;
		}

		IMelnevoServerManager serverManager = serviceRegistry.getService(IMelnevoServerManager.class);

		IProxyCredentialsService proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);

		ITrustedCertificatesService trustedCertificatesStore =
				serviceRegistry.getService(ITrustedCertificatesService.class);

		URI server = mappingResult.getServerUrl();

		MelnevoConnectionDetails connectionDetails =
				MelnevoServerManagerUtils.getConnectionDetailsOrReport(server,
						serverManager,
						proxyCredentialsService,
						trustedCertificatesStore,
						notificationService,
						this.notificationOptions.notificationCause(),
						ENotificationSeverity.ERROR).orElse(null);
		// An unknown server ends the run with only a debug log here; the ERROR severity passed
		// above goes to the lookup utility's reporting.
		if (connectionDetails == null) {
			LOGGER.debug("Server is unknown: {}", server);
			return;
		}

		// The enabled check runs after connection details are found, so a known but disabled
		// server gets its own ERROR notification instead of taking the unknown-server path.
		if (!serverManager.isServerEnabled(server)) {
			LOGGER.debug("Server is disabled: {}", server);
			notificationService.reportNotification(this.notificationOptions.notificationCause(),
					ENotificationSeverity.ERROR, new ServerDisabledNotification(server));
			return;
		}

		RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
		try {
			flagFinding(serviceRegistry.getService(IMelnevoConnectorService.class),
					connectionDetails,
					remoteResource,
					this.subcommandOptions.flagType(),
					this.subcommandOptions.findingId(),
					this.subcommandOptions.rationale());
		} catch (RationaleRequiredException e) {
			// Reported with the DIRECT cause rather than the configured notification cause, and at
			// WARNING severity, after which the command returns normally.
			LOGGER.catching(e);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.WARNING,
					new RationaleRequiredNotification(server));
		}
	}

	/**
	 * Dispatches on the flag type to the matching connector call. It stamps the request with the
	 * current time in milliseconds, passes the finding id and rationale unchanged, and returns
	 * whatever that call returns.
	 */
	private static boolean flagFinding(IMelnevoConnectorService connectorService,
									   MelnevoConnectionDetails connectionDetails,
									   RemoteResourceReference remoteResource,
									   FlagFindingSubcommandOptions.EFlagType flagType,
									   String findingId,
									   String rationale) throws NetworkExceptionBase, RationaleRequiredException {
		String melnevoProject = remoteResource.getMelnevoProject();
		// The remote resource must carry a branch; without one, orElseThrow raises
		// NoSuchElementException before any server call.
		String flaggingBranch = remoteResource.getBranch().orElseThrow();

		// The switch expression has no default, so it must cover every constant of the flag type
		// enum; adding a constant makes this method fail to compile until a matching case is
		// added.
		return switch (flagType) {
			case FALSE_POSITIVE ->
				connectorService.flagFindingAsFalsePositive(connectionDetails, melnevoProject, findingId,
						System.currentTimeMillis(), flaggingBranch, rationale);
			case TOLERATION ->
				connectorService.flagFindingAsTolerated(connectionDetails, melnevoProject, findingId,
						System.currentTimeMillis(), flaggingBranch, rationale);
		};
	}
}
