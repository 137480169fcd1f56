package com.melnevo.ide.cli.plugin;

import com.melnevo.ide.cli.browser.options.BrowserOptions;
import com.melnevo.ide.cli.browser.services.AwtDesktopWebBrowserService;
import com.melnevo.ide.cli.browser.services.PrintingWebBrowserService;
import com.melnevo.ide.cli.mappings.options.MappingsOptions;
import com.melnevo.ide.cli.mappings.services.OverridingResourceMappingService;
import com.melnevo.ide.cli.mappings.services.ResourceMappingOverrides;
import com.melnevo.ide.cli.notification.options.NotificationOptions;
import com.melnevo.ide.cli.notification.services.MelnevoCliJsonNotificationService;
import com.melnevo.ide.cli.notification.services.MelnevoCliNotificationService;
import com.melnevo.ide.commons.browser.services.IWebBrowserService;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.impl.MelnevoTomlResourceMappingService;
import com.melnevo.ide.commons.notification.services.INotificationService;

import java.util.Objects;

import picocli.CommandLine;

/**
 * A {@link ServiceRegistryBuilderBase} for picocli-based commands.
 */
public class PicocliServiceRegistryBuilder extends ServiceRegistryBuilderBase<PicocliServiceRegistryBuilder> {

	private final CommandLine commandLine;

	/**
	 * Constructor.
	 *
	 * @param commandLine the picocli command line these services are used for.
	 */
	public PicocliServiceRegistryBuilder(CommandLine commandLine) {
		// Fails fast on null, because the notification and browser services built later write
		// through this command line.
		this.commandLine = Objects.requireNonNull(commandLine);
	}

	@Override
	protected PicocliServiceRegistryBuilder self() {
		return this;
	}

	/**
	 * The TOML service is wrapped only when the server URL, project ID or branch options give
	 * overrides; with empty overrides the plain service is returned unwrapped.
	 */
	private static IResourceMappingService createResourceMappingService(MappingsOptions mappingsOptions) {
		IResourceMappingService resourceMappingService = new MelnevoTomlResourceMappingService();

		ResourceMappingOverrides resourceMappingOverrides = new ResourceMappingOverrides(mappingsOptions.getServerUrl(),
				mappingsOptions.getProjectId(),
				mappingsOptions.getBranch());
		if (resourceMappingOverrides.isEmpty()) {
			return resourceMappingService;
		} else {
			return new OverridingResourceMappingService(resourceMappingService, resourceMappingOverrides);
		}
	}

	/**
	 * Registers services needed for the command-line notifications.
	 *
	 * @param notificationOptions the options for notifications.
	 * @return The builder.
	 */
	public PicocliServiceRegistryBuilder withNotificationServices(NotificationOptions notificationOptions) {
		registerService(createNotificationService(commandLine, notificationOptions));
		return this;
	}

	private static INotificationService createNotificationService(CommandLine commandLine,
																  NotificationOptions notificationOptions) {
		// An exhaustive switch expression over the enum with no default, so adding a new
		// notification format fails to compile until it gets a case here.
		return switch (notificationOptions.getNotificationFormat()) {
			case STANDARD -> new MelnevoCliNotificationService(commandLine);
			case INTERNAL_VSCODE -> new MelnevoCliJsonNotificationService(commandLine);
		};
	}

	/**
	 * Registers services to interact with the host's web browser.
	 *
	 * @param browserOptions the options for the web browser.
	 * @return The builder.
	 */
	public PicocliServiceRegistryBuilder withBrowserServices(BrowserOptions browserOptions) {
		registerService(createWebBrowserService(commandLine, browserOptions));
		return this;
	}

	private static IWebBrowserService createWebBrowserService(CommandLine commandLine, BrowserOptions browserOptions) {
		// With the print-only option the URL goes to the command's output stream and no desktop
		// browser is launched.
		if (browserOptions.isOnlyPrintUrl()) {
			return new PrintingWebBrowserService(commandLine.getOut());
		} else {
			return new AwtDesktopWebBrowserService();
		}
	}

	/**
	 * Registers services to provide resource mappings.
	 *
	 * @param mappingsOptions the options for the resource mappings.
	 * @return The builder.
	 */
	public PicocliServiceRegistryBuilder withMappingServices(MappingsOptions mappingsOptions) {
		registerService(createResourceMappingService(mappingsOptions));
		return this;
	}

}
