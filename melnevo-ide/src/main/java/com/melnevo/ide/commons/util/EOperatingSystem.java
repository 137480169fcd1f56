package com.melnevo.ide.commons.util;

import java.util.Locale;
import java.util.Optional;

/**
 * The operating systems that the plugins distinguish.
 */
public enum EOperatingSystem {

	/** Microsoft Windows. */
	WINDOWS,

	/** Apple macOS. */
	MAC,

	/** Linux. */
	LINUX;

	/** Returns the operating system that this JVM runs on, or empty if it is none of the known ones. */
	public static Optional<EOperatingSystem> getCurrentOperatingSystem() {
		return fromOsName(System.getProperty("os.name", ""));
	}

	/** Returns the operating system with the given name, as reported by the {@code os.name} property. */
	static Optional<EOperatingSystem> fromOsName(String osName) {
		String name = osName.toLowerCase(Locale.ROOT);
		if (name.startsWith("windows")) {
			return Optional.of(WINDOWS);
		}
		if (name.startsWith("mac") || name.startsWith("darwin")) {
			return Optional.of(MAC);
		}
		if (name.startsWith("linux")) {
			return Optional.of(LINUX);
		}
		return Optional.empty();
	}
}
