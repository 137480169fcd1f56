/*
 * Stand-in for the IntelliJ Platform class com.intellij.credentialStore.CredentialAttributesKt, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.credentialStore;

import org.jetbrains.annotations.NotNull;

/** Helpers for credential attributes. */
public final class CredentialAttributesKt {

	private CredentialAttributesKt() {
	}

	/** The service name of a subsystem's key. */
	public static @NotNull String generateServiceName(@NotNull String subsystem, @NotNull String key) {
		return "IntelliJ Platform " + subsystem + " \u2014 " + key;
	}
}
