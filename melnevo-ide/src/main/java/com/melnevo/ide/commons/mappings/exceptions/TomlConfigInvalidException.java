package com.melnevo.ide.commons.mappings.exceptions;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown when the {@code .melnevo.toml} configuration that applies to a local resource is invalid.
 */
public class TomlConfigInvalidException extends MappingExceptionBase {

	private static final long serialVersionUID = 1L;

	/** The invalid {@code .melnevo.toml} file. */
	private final ResourceReference tomlFile;

	/** Describes what is invalid about the configuration. */
	private final String detail;

	/**
	 * Creates the exception.
	 *
	 * @param resource the resource that could not be mapped.
	 * @param tomlFile the invalid {@code .melnevo.toml} file.
	 * @param detail   describes what is invalid about the configuration; {@code null} if unknown.
	 * @param cause    the cause, if any.
	 */
	public TomlConfigInvalidException(VcsResourceReference resource, ResourceReference tomlFile,
			@Nullable String detail, @Nullable Throwable cause) {
		super(resource, "The .melnevo.toml configuration in file '" + tomlFile.toDisplayString() + "' is invalid: "
				+ detailOrUnknown(detail), cause);
		this.tomlFile = Objects.requireNonNull(tomlFile);
		this.detail = detailOrUnknown(detail);
	}

	private static String detailOrUnknown(@Nullable String detail) {
		return Objects.requireNonNullElse(detail, "unknown problem");
	}

	/** Returns the invalid {@code .melnevo.toml} file. */
	public ResourceReference getTomlFile() {
		return tomlFile;
	}

	/** Returns what is invalid about the configuration. */
	public String getDetail() {
		return detail;
	}
}
