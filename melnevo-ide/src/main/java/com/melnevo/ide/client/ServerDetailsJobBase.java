package com.melnevo.ide.client;

import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IProxyCredentialsService;
import com.melnevo.ide.commons.servers.services.ITrustedCertificatesService;
import com.melnevo.ide.commons.servers.services.MelnevoServerManagerUtils;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.net.URI;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.runtime.jobs.Job;

/** Base class of the jobs that work with one configured Melnevo server. */
public abstract class ServerDetailsJobBase extends Job {

	/** The server the job works with. */
	protected final MelnevoConnectionDetails serverDetails;

	/** Constructor. */
	protected ServerDetailsJobBase(String name, MelnevoConnectionDetails serverDetails) {
		super(name);
		this.serverDetails = Objects.requireNonNull(serverDetails);
	}

	/**
	 * Returns the connection details of the configured server with the given URL, or null if no server with that URL
	 * is configured.
	 */
	public static @Nullable MelnevoConnectionDetails getServerDetails(@Nullable String serverUrl) {
		if (serverUrl == null || serverUrl.isBlank()) {
			return null;
		}
		EclipseServiceRegistry registry = EclipseServiceRegistry.getInstance();
		return registry.getService(IMelnevoServerManager.class).getCredentials(URI.create(serverUrl))
				.map(credentials -> MelnevoServerManagerUtils.getConnectionDetailsOrReport(credentials,
						registry.getService(IProxyCredentialsService.class),
						registry.getService(ITrustedCertificatesService.class),
						registry.getService(INotificationService.class), ENotificationCause.DIRECT))
				.orElse(null);
	}
}
