package com.melnevo.config;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.melnevo.config.toml.MelnevoTomlV1;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Reads Melnevo configurations. */
public class MelnevoConfigReader {

	/** The name of the TOML configuration file. */
	public static final String MELNEVO_TOML_FILE_NAME = ".melnevo.toml";

	/**
	 * Tries to obtain a {@link MelnevoConfig} instance by parsing the {@link #MELNEVO_TOML_FILE_NAME} files that
	 * might be present in <code>searchStart</code> and its ancestor directories (the file in a directory overrides
	 * those in its ancestors). Reading stops either at the file system root or at the first parsed file having
	 * <code>root=true</code>, whichever comes first.
	 *
	 * <p><code>searchStart</code> must be a directory.
	 */
	public Optional<MelnevoConfig> read(Path searchStart) throws InvalidConfigException, IOException {
		return read(searchStart, null);
	}

	/**
	 * Tries to obtain a {@link MelnevoConfig} instance by parsing the {@link #MELNEVO_TOML_FILE_NAME} files that
	 * might be present in <code>searchStart</code> and its ancestor directories (the file in a directory overrides
	 * those in its ancestors). Reading stops either at <code>searchEnd</code> (exclusive), at the file system root or
	 * at the first parsed file having <code>root=true</code>, whichever comes first.
	 *
	 * <p><code>searchStart</code> and, if given, <code>searchEnd</code> must be directories.
	 */
	public Optional<MelnevoConfig> read(Path searchStart, @Nullable Path searchEnd)
			throws InvalidConfigException, IOException {
		if (!Files.isDirectory(searchStart)) {
			throw new IllegalArgumentException("Search must start at a directory");
		}
		if (searchEnd != null && !Files.isDirectory(searchEnd)) {
			throw new IllegalArgumentException("Search must end at a directory");
		}

		MelnevoConfigBuilder builder = new MelnevoConfigBuilder();
		Path searchDirectory = searchStart;
		// searchEnd is matched with Path.equals, so it must have the same form as the ancestors of
		// searchStart, or the walk runs on to the top. A relative start ends early: "a/b" visits
		// "a/b", then "a", and then getParent() returns null.
		while (searchDirectory != null && !searchDirectory.equals(searchEnd)) {
			Path melnevoTomlFile = searchDirectory.resolve(MELNEVO_TOML_FILE_NAME);
			if (Files.exists(melnevoTomlFile)) {
				MelnevoTomlV1 melnevoToml = parse(melnevoTomlFile);
				// Merged before the root check, so a file with root=true still contributes its own
				// values.
				builder.merge(searchDirectory, melnevoToml, melnevoTomlFile);
				if (melnevoToml.isRoot()) {
					break;
				}
			}
			// Nearest directory is merged first, so with the builder's first-value-wins rule
			// closer files override their ancestors.
			searchDirectory = searchDirectory.getParent();
		}

		return builder.build();
	}

	private static MelnevoTomlV1 parse(Path melnevoTomlFile) throws InvalidConfigException, IOException {
		return doParse(melnevoTomlFile);
	}

	private static MelnevoTomlV1 doParse(Path melnevoTomlFile)
			throws InvalidConfigException, IOException {
		try {
			MelnevoTomlV1 parsedMelnevoToml = getParsedToml(melnevoTomlFile);

			Optional<URI> url = parsedMelnevoToml.getServer().getUrl();
			// Checked here so the error names the offending file, instead of an
			// IllegalArgumentException from the MelnevoConfig constructor later.
			if (url.isPresent() && !url.get().isAbsolute()) {
				throw new InvalidConfigException(
					melnevoTomlFile, String.format("URL must be absolute: %s", url.get())
				);
			}

			String version = parsedMelnevoToml.getVersion();
			// Any "1.x" version is accepted; "1" or "2.0" is rejected.
			if (!version.startsWith("1.")) {
				throw new InvalidConfigException(
					melnevoTomlFile, String.format("Unexpected version: %s", version)
				);
			}

			return parsedMelnevoToml;
		} catch (IOException e) {
			// Read and Jackson parse failures are rethrown with the file path in the message.
			// InvalidFormatException is converted earlier in getParsedToml.
			throw new IOException(
				String.format("Failed to parse '%s': %s", melnevoTomlFile, e.getMessage()), e
			);
		}
	}

	private static MelnevoTomlV1 getParsedToml(Path melnevoTomlFile) throws InvalidConfigException, IOException {
		// The whole file is read and decoded as UTF-8 before parsing.
		String melnevoToml = new String(Files.readAllBytes(melnevoTomlFile), StandardCharsets.UTF_8);
		try {
			return MelnevoTomlV1.parse(melnevoToml);
		} catch (InvalidFormatException e) {
			// The Jackson reference path is joined into a dotted key, e.g. references "server" and
			// "url" give "server.url".
			String fieldName = e.getPath()
				.stream().map(JsonMappingException.Reference::getFieldName)
				.collect(Collectors.joining("."));
			throw new InvalidConfigException(
				melnevoTomlFile, String.format("Failure to parse TOML: %s => %s", fieldName, e.getValue()), e
			);
		}
	}

}
