/*
 * Implements the hidden flag-finding command, which marks one finding on the server as tolerated
 * or as a false positive. The local file is resolved against its checked-out branch and mapped to
 * a server, project and branch. The server must then be known and enabled before the connector
 * call is made. A stage that fails ends the command with a return rather than an exception. A
 * rejected flag request and a server demand for a rationale are reported as notifications with the
 * DIRECT cause, while network errors propagate out of runWithServices.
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
import com.melnevo.ide.commons.notification.impl.FindingFlaggingFailedNotification;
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
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;

@Command(name = "flag-finding", description = "Mark a finding as false positive or tolerated finding.", hidden = true)
public class FlagFindingSubcommand extends SubcommandBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Mixin
	private FlagFindingSubcommandOptions subcommandOptions;

	@Mixin
	private ClientOptions clientOptions;

	@Mixin
	private MappingsOptions mappingsOptions;

	@Mixin
	private ServersOptions serversOptions;

	@Mixin
	private NotificationOptions notificationOptions;

	@Override
	public IServiceRegistry createServiceRegistry(CommandLine commandLine) {
		return new PicocliServiceRegistryBuilder(commandLine).withPluginServices()
				.withNotificationServices(notificationOptions).withVcsServices().withServersServices(serversOptions)
				.withMappingServices(mappingsOptions).withClientServices(clientOptions).withFindingsServices().build();
	}

	@Override
	protected void runWithServices(CommandLine commandLine, IServiceRegistry serviceRegistry) throws Exception {
		INotificationService notificationService = serviceRegistry.getService(INotificationService.class);
		ResourceReference path = subcommandOptions.getPath();
		ICheckoutFactory checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		// When no checked-out branch is found, null is passed on as the branch of the VCS
		// reference.
		String baseBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, path).orElse(null);

		ResourceMappingResult mappingResult = MappingServiceUtils
				.getMappingResultOrReport(serviceRegistry.getService(IResourceMappingService.class),
						new VcsResourceReference(path, baseBranch), notificationService,
						notificationOptions.getNotificationCause(), ENotificationSeverity.WARNING).orElse(null);
		// An empty mapping result ends the command, and the helper was given the notification
		// service and WARNING severity for that case.
		if (mappingResult == null) {
			return;
		}

		IMelnevoServerManager serverManager = serviceRegistry.getService(IMelnevoServerManager.class);

		var proxyCredentialsService = serviceRegistry.getService(IProxyCredentialsService.class);
		var trustedCertificatesStore = serviceRegistry.getService(ITrustedCertificatesService.class);
		URI server = mappingResult.getServerUrl();

		MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils.getConnectionDetailsOrReport(server,
				serverManager,
				proxyCredentialsService,
				trustedCertificatesStore,
				notificationService,
				notificationOptions.getNotificationCause(),
				ENotificationSeverity.ERROR).orElse(null);
		// The connection-details helper was given ERROR severity, so an unknown server ends the
		// command here with only a debug log added locally.
		if (connectionDetails == null) {
			LOGGER.debug("Server is unknown: {}", server);
			return;
		}
		// A server that is known but disabled is checked separately and reported as an error
		// notification using the cause chosen in the options.
		if (!serverManager.isServerEnabled(server)) {
			LOGGER.debug("Server is disabled: {}", server);
			notificationService.reportNotification(notificationOptions.getNotificationCause(),
					ENotificationSeverity.ERROR, new ServerDisabledNotification(server));
			return;
		}

		RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
		try {
			boolean wasFlagged = flagFinding(serviceRegistry.getService(IMelnevoConnectorService.class),
					connectionDetails, remoteResource, subcommandOptions.getFlagType(),
					subcommandOptions.getFindingId(), subcommandOptions.getRationale());
			// A false return is logged and reported as an error notification with the fixed DIRECT
			// cause, not the cause from the notification options.
			if (!wasFlagged) {
				LOGGER.warn("Finding {} could not be flagged", subcommandOptions.getFindingId());
				notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
						new FindingFlaggingFailedNotification(server, subcommandOptions.getFindingId()));
			}
		} catch (RationaleRequiredException e) {
			// The exception is logged and turned into a warning notification, so the command still
			// returns normally.
			LOGGER.catching(e);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.WARNING,
					new RationaleRequiredNotification(server));
		}
	}

	private static boolean flagFinding(IMelnevoConnectorService connectorService,
			MelnevoConnectionDetails connectionDetails, RemoteResourceReference remoteResource,
			FlagFindingSubcommandOptions.EFlagType flagType, String findingId, String rationale)
			throws NetworkExceptionBase, RationaleRequiredException {
		String melnevoProject = remoteResource.getMelnevoProject();
		// orElseThrow raises NoSuchElementException when the mapped remote resource has no branch,
		// because the flag is always sent with a branch.
		String flaggingBranch = remoteResource.getBranch().orElseThrow();
		// The switch covers both EFlagType constants, and each call sends the current time in
		// epoch milliseconds along with the project, finding ID, branch and rationale.
		return switch (flagType) {
		case FALSE_POSITIVE -> connectorService.flagFindingAsFalsePositive(connectionDetails, melnevoProject,
				findingId, System.currentTimeMillis(), flaggingBranch, rationale);
		case TOLERATION -> connectorService.flagFindingAsTolerated(connectionDetails, melnevoProject, findingId,
				System.currentTimeMillis(), flaggingBranch, rationale);
		};
	}
}
