package com.melnevo.ide.config;

import static java.lang.String.format;

import com.melnevo.ide.config.toml.MelnevoTomlV1;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.exc.InvalidFormatException;

/** Reader for melnevo.toml configuration files. */
public class MelnevoConfigReader {

  private static final Logger LOGGER = LogManager.getLogger(MelnevoConfigReader.class);

  public static final String MELNEVO_TOML_FILE_NAME = ".melnevo.toml";

  /**
   * Reads the configuration by searching files from the given start directory and upwards until it
   * hits a file that is marked as {@code root = true}. If no such file exists, the directory tree
   * will be searched to the top of the file system.
   *
   * @param searchStart the directory to start the search at.
   * @return a present optional containing a {@link MelnevoConfig} if one of the searched
   *     directories contains a {@code .melnevo.toml} file, or an empty optional otherwise.
   * @throws InvalidConfigException if a file with the name is found but contains invalid content.
   */
  public Optional<MelnevoConfig> read(Path searchStart)
      throws InvalidConfigException, IOException {
    return read(searchStart, null);
  }

  /**
   * Reads the configuration by searching files from the given start directory and upwards until it
   * hits a file that is marked as {@code root = true}. This search is bounded by {@code searchEnd},
   * meaning that a search will never continue with a parent of this directory.
   *
   * @param searchStart the directory where the search is started.
   * @param searchEnd the top-most directory for which a configuration will be searched.
   * @return a present optional containing a {@link MelnevoConfig} if one of the searched
   *     directories contains a {@code .melnevo.toml} file, or an empty optional otherwise.
   * @throws InvalidConfigException if a file with the name is found but contains invalid content.
   */
  public Optional<MelnevoConfig> read(
      Path searchStart, @Nullable Path searchEnd) throws InvalidConfigException, IOException {
    LOGGER.traceEntry(null, searchStart, searchEnd);

    // Files.isDirectory is false for a missing path too, so a nonexistent start is rejected here
    // rather than silently finding nothing.
    if (!Files.isDirectory(searchStart)) {
      throw LOGGER.throwing(new IllegalArgumentException("Search must start at a directory"));
    }
    // A null searchEnd means no bound: the equals check below is then never true and the walk runs
    // to the file system root.
    if (searchEnd != null && !Files.isDirectory(searchEnd)) {
      throw LOGGER.throwing(new IllegalArgumentException("Search must end at a directory"));
    }

    var builder = new MelnevoConfigBuilder();

    Path searchDirectory = searchStart; /* the directory to search in */
    do {
      Path melnevoTomlFile = searchDirectory.resolve(MELNEVO_TOML_FILE_NAME);
      LOGGER.debug("Searching for IDE configuration file at {}", melnevoTomlFile);

      // found a matching file?
      if (Files.exists(melnevoTomlFile)) {
        LOGGER.debug("Found IDE configuration file at {}", melnevoTomlFile);

        MelnevoTomlV1 melnevoToml = parse(melnevoTomlFile);
        // Files are merged nearest-first: the start directory's file reaches the builder before
        // any parent's.
        builder.merge(searchDirectory, melnevoToml, melnevoTomlFile);

        // We found the file marked as root, so let's quit here. Note that we always search from the
        // start directory and upwards, so any subsequent files cannot mark themselves as root and
        // thereby override this when found.
        if (melnevoToml.isRoot()) {
          LOGGER.debug("Aborting search for further IDE configuration files (found root file)");
          break;
        }
      }

      // did we reach the explicit upper bound?
      if (searchDirectory.equals(searchEnd)) {
        LOGGER.debug("Aborting search for further IDE configuration files (explicit upper bound)");
        break;
      }

      // try to go up one more level
      searchDirectory = searchDirectory.getParent();
    } while (searchDirectory != null);

    return LOGGER.traceExit(builder.build());
  }

  /** Parse a Melnevo TOML file and validate its contents. */
  private static MelnevoTomlV1 parse(Path melnevoTomlFile) throws InvalidConfigException {
    return doParse(melnevoTomlFile);
  }

  /** Parse a Melnevo TOML file and validate its contents. */
  private static MelnevoTomlV1 doParse(Path melnevoTomlFile) throws InvalidConfigException {
    try {
      var parsedMelnevoToml = getParsedToml(melnevoTomlFile);

      // A missing URL is allowed; only a present relative one such as "melnevo/" is rejected.
      var url = parsedMelnevoToml.getServer().getUrl();
      if (url.isPresent() && !url.get().isAbsolute()) {
        throw new InvalidConfigException(
            melnevoTomlFile, format("URL must be absolute: %s", url.get()));
      }

      var version = parsedMelnevoToml.getVersion();
      // A missing version defaults to "1.0" and passes. "1.0" and "1.7" pass, while "1", "2.0" or
      // "v1.0" fail.
      if (!version.startsWith("1.")) {
        throw new InvalidConfigException(melnevoTomlFile, format("Unexpected version: %s", version));
      }

      return parsedMelnevoToml;
    } catch (IOException e) {
      throw new InvalidConfigException(
          melnevoTomlFile, format("Failed to parse '%s': %s", melnevoTomlFile, e.getMessage()), e);
    }
  }

  /** Parses the contents of the {@code melnevoTomlFile}. */
  private static MelnevoTomlV1 getParsedToml(Path melnevoTomlFile) throws InvalidConfigException, IOException {
    // The whole file is read as UTF-8; malformed bytes throw an IOException that doParse wraps.
    var melnevoToml = Files.readString(melnevoTomlFile);
    try {
      return MelnevoTomlV1.parse(melnevoToml);
    } catch (IOException e) {
      // MelnevoTomlV1.parse wraps Jackson errors in an IOException, so the Jackson type is found
      // in the cause. The reference path is joined with dots, so a bad value at table server, key
      // url is reported as "server.url".
      if (e.getCause() instanceof InvalidFormatException invalidFormat) {
        var fieldName =
                invalidFormat.getPath().stream()
                        .map(JacksonException.Reference::getPropertyName)
                        .collect(Collectors.joining("."));
        throw new InvalidConfigException(
                melnevoTomlFile,
                format("Failure to parse TOML: %s => %s", fieldName, invalidFormat.getValue()),
                e);
      }

      // Other parse errors propagate unchanged and get the file name added in doParse.
      throw e;
    }
  }
}
