/*
 * Marks one finding on the server as tolerated or as false positive. The local file is mapped to a
 * remote project and branch using the branch currently checked out, connection details are looked
 * up for the mapped server, the server is checked to be enabled, and then the connector call is
 * made. Each failed step reports a notification where this code sends one and returns early, so no
 * server call is made and SubcommandBase derives the exit code from the errors notified. A mapping
 * failure is reported as a warning, while an unknown or disabled server leads to an error.
 */
package com.melnevo.ide.cli.findings.commands;

import com.melnevo.ide.cli.client.options.ClientOptions;
import com.melnevo.ide.cli.commands.SubcommandBase;
import com.melnevo.ide.cli.findings.commands.FlagFindingSubcommandOptions.EFlagType;
import com.melnevo.ide.cli.mappings.options.MappingsOptions;
import com.melnevo.ide.cli.notification.options.NotificationOptions;
import com.melnevo.ide.cli.plugin.PicocliServiceRegistryBuilder;
import com.melnevo.ide.cli.servers.options.ServersOptions;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.MappingsNotifications;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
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

/** Subcommand for marking findings as tolerated or false positive. */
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

		ICheckoutFactory checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		ResourceReference path = subcommandOptions.path();
		// With no checked-out branch, the base branch passed to the mapping is null.
		String baseBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, path).orElse(null);

		ResourceMappingResult mappingResult;
		try {
			// Maps the local path plus branch to a server URL and remote resource; both are used
			// below.
			mappingResult = serviceRegistry.getService(IResourceMappingService.class)
					.map(new VcsResourceReference(path, baseBranch));
		} catch (MappingExceptionBase e) {
			// A mapping failure ends the command at WARNING severity without contacting any
			// server.
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.WARNING,
					MappingsNotifications.fromException(e));
			return;
		}

		IMelnevoServerManager serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		IProxyCredentialsService proxyCredentialsService = serviceRegistry
				.getService(IProxyCredentialsService.class);
		ITrustedCertificatesService trustedCertificatesStore = serviceRegistry
				.getService(ITrustedCertificatesService.class);

		URI server = mappingResult.getServerUrl();
		// The notification service and ERROR severity are handed over so the utility can report a
		// failed lookup itself; an empty result becomes null.
		MelnevoConnectionDetails connectionDetails = MelnevoServerManagerUtils
				.getConnectionDetailsOrReport(server, serverManager,
						proxyCredentialsService, trustedCertificatesStore, notificationService, ENotificationCause.DIRECT,
						ENotificationSeverity.ERROR)
				.orElse(null);
		// Only logged here; any notification for the unknown server is left to the call above.
		if (connectionDetails == null) {
			LOGGER.debug("Server is unknown: {}", server);
			return;
		}

		// Checked only after connection details exist, so a disabled but known server gets its own
		// explicit error notification.
		if (!serverManager.isServerEnabled(server)) {
			LOGGER.debug("Server is disabled: {}", server);
			notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
					new ServerDisabledNotification(server));
			return;
		}

		RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
		// All four options are required by picocli, so the flag type, ID and rationale are set by
		// the time this runs.
		flagFinding(serviceRegistry.getService(IMelnevoConnectorService.class), connectionDetails, remoteResource,
				subcommandOptions.flagType(), subcommandOptions.findingId(), subcommandOptions.rationale());
	}

	private static boolean flagFinding(IMelnevoConnectorService connectorService,
			MelnevoConnectionDetails connectionDetails, RemoteResourceReference remoteResource,
			EFlagType flagType, String findingId, String rationale) throws NetworkExceptionBase {
		String melnevoProject = remoteResource.getMelnevoProject();
		// Throws NoSuchElementException if the mapped remote resource carries no branch; the flag
		// is applied on that branch.
		String flaggingBranch = remoteResource.getBranch().orElseThrow();
		// The switch expression covers both enum constants; each sends the current time in
		// milliseconds as the flag timestamp.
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
