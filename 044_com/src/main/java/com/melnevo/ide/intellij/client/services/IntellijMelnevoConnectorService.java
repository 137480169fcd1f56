/*
 * Supplies the IntelliJ-specific user agent strings to the shared connector base. It produces one
 * entry for the plugin, built from its descriptor's id, version and name, and one for the IDE,
 * built from the running application's build number and full name.
 */
package com.melnevo.ide.intellij.client.services;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorServiceBase;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

public class IntellijMelnevoConnectorService extends MelnevoConnectorServiceBase {

	public IntellijMelnevoConnectorService(MelnevoVersion pluginVersion,
											 IServerStateBroadcastService stateBroadcast,
											 INotificationService notificationService) {
		super(pluginVersion, stateBroadcast, notificationService);
	}

	@Override
	protected ImmutableList<String> getPluginUserAgents() {
		// The version is read into a local first, while the id and name are fetched inline, each
		// by a separate descriptor lookup through IntellijServiceRegistry.
		String pluginVersion = IntellijServiceRegistry.getPluginInformation(IntellijServiceRegistry.class,
				PluginDescriptor::getVersion);

		return ImmutableList.of(createUserAgent(IntellijServiceRegistry.getPluginInformation(IntellijServiceRegistry.class,
				(p) -> p.getPluginId().getIdString()), pluginVersion,
				IntellijServiceRegistry.getPluginInformation(IntellijServiceRegistry.class, PluginDescriptor::getName)));
	}

	@Override
	protected ImmutableList<String> getIdeUserAgents() {
		// The IDE entry pairs the constant id com.intellij with ApplicationInfo's build string and
		// full application name, in the same id, version, name order as the plugin entry.
		return ImmutableList.of(createUserAgent("com.intellij",
				ApplicationInfo.getInstance().getBuild().toString(),
				ApplicationInfo.getInstance().getFullApplicationName()));
	}

}
