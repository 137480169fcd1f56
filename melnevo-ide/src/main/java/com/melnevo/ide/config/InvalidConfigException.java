package com.melnevo.ide.config;

import java.nio.file.Path;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown when a {@code .melnevo.toml} file exists but its content is invalid, e.g. it cannot be parsed, has an
 * unexpected version, or the merged configuration lacks required properties.
 */
public class InvalidConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Path invalidTomlFile;

	/** Creates the exception for the given file with the given description of the problem. */
	public InvalidConfigException(Path invalidTomlFile, String message) {
		this(invalidTomlFile, message, null);
	}

	/** Creates the exception for the given file with the given description of the problem and its cause. */
	public InvalidConfigException(Path invalidTomlFile, String message, @Nullable Throwable cause) {
		super(message, cause);
		this.invalidTomlFile = Objects.requireNonNull(invalidTomlFile);
	}

	/** The TOML file whose content is invalid. */
	public Path getInvalidTomlFile() {
		return invalidTomlFile;
	}
}
