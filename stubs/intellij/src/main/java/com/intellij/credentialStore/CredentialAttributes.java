/*
 * Stand-in for the IntelliJ Platform class com.intellij.credentialStore.CredentialAttributes, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.credentialStore;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Names a stored credential. */
public final class CredentialAttributes {

	private final String serviceName;
	private final @Nullable String userName;

	/** Creates the attributes. */
	public CredentialAttributes(@NotNull String serviceName, @Nullable String userName) {
		this.serviceName = Objects.requireNonNull(serviceName);
		this.userName = userName;
	}

	/** The service name. */
	public @NotNull String getServiceName() {
		return serviceName;
	}

	/** The user name. */
	public @Nullable String getUserName() {
		return userName;
	}
}
