package com.melnevo.ide.cli.plugin;

import com.melnevo.ide.cli.browser.services.AwtDesktopWebBrowserService;
import com.melnevo.ide.cli.notification.services.CapturingNotificationService;
import com.melnevo.ide.commons.mappings.services.impl.MelnevoTomlResourceMappingService;

/**
 * A {@link ServiceRegistryBuilderBase} for registering services that are specifically needed for running the MCP
 * server.
 */
public class McpServiceRegistryBuilder extends ServiceRegistryBuilderBase<McpServiceRegistryBuilder> {

	/**
	 * Returning this lets the inherited with* methods keep returning this subclass type, so
	 * MCP-specific and shared registrations chain without casts.
	 */
	@Override
	protected McpServiceRegistryBuilder self() {
		return this;
	}

	/**
	 * Registers services for notifications.
	 *
	 * @return The builder.
	 */
	public McpServiceRegistryBuilder withNotificationServices() {
		// Unlike the picocli builder, this notification service takes no options and no command
		// line.
		registerService(new CapturingNotificationService());
		return this;
	}

	/**
	 * Registers a service to be able to open URLs in the default web browser.
	 *
	 * @return The builder.
	 */
	public McpServiceRegistryBuilder withBrowserServices() {
		registerService(new AwtDesktopWebBrowserService());
		return this;
	}

	/**
	 * Registers services to provide resource mappings.
	 *
	 * @return The builder.
	 */
	public McpServiceRegistryBuilder withMappingServices() {
		// Always the plain TOML-based service; this builder has no override options to wrap it
		// with.
		registerService(new MelnevoTomlResourceMappingService());
		return this;
	}

}
