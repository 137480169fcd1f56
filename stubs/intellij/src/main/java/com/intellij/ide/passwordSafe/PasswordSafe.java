/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.passwordSafe.PasswordSafe, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stores passwords; the stand-in keeps them in memory. */
public class PasswordSafe {

	private static final PasswordSafe INSTANCE = new PasswordSafe();

	private final Map<String, String> passwords = new ConcurrentHashMap<>();

	/** The password safe. */
	public static @NotNull PasswordSafe getInstance() {
		return INSTANCE;
	}

	/** The stored password, or null. */
	public @Nullable String getPassword(@NotNull CredentialAttributes attributes) {
		return passwords.get(key(attributes));
	}

	/** Stores a password; null removes it. */
	public void setPassword(@NotNull CredentialAttributes attributes, @Nullable String value) {
		if (value == null) {
			passwords.remove(key(attributes));
		} else {
			passwords.put(key(attributes), value);
		}
	}

	/** Whether passwords are kept in memory only. */
	public boolean isMemoryOnly() {
		return true;
	}

	private static String key(CredentialAttributes attributes) {
		return attributes.getServiceName() + "\u0000" + attributes.getUserName();
	}
}
