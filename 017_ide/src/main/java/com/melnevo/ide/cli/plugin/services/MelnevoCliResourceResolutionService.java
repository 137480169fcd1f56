package com.melnevo.ide.cli.plugin.services;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.UnsupportedTypeException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A {@link IResourceResolutionService} for Melnevo CLI.
 */
public class MelnevoCliResourceResolutionService implements IResourceResolutionService {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * U+FEFF is the byte order mark. U+FFFE is what it becomes when decoded with the wrong byte
	 * order.
	 */
	private static final Set<Character> BOMS = Set.of('\ufeff', '\ufffe');

	/**
	 * If non-null, this encoding overrides whatever is detected by {@link #detectCharset(Path)}.
	 */
	private final @Nullable Charset fileEncodingOverride;

	public MelnevoCliResourceResolutionService(@Nullable Charset fileEncodingOverride) {
		this.fileEncodingOverride = fileEncodingOverride;
	}

	@Override
	public Optional<String> readContents(ResourceReference resource) throws UnsupportedTypeException {
		LOGGER.traceEntry(null, resource);
		Path path = resource.toPath();
		// A missing file yields empty instead of an error.
		if (!Files.exists(path)) {
			return LOGGER.traceExit(Optional.empty());
		}

		try {
			String contents = readStringWithoutBOM(path, determineCharset(path));
			LOGGER.traceExit(contents.length());
			return Optional.of(contents);
		} catch (MalformedInputException | UnsupportedCharsetException e) {
			// Malformed input or an unsupported charset means the chosen charset does not fit the
			// file. This is reported as unsupported, not as empty.
			throw new UnsupportedTypeException("The file " + path + " is encoded in a different charset as specified.",
					e);
		} catch (IOException | NegativeArraySizeException e) {
			// Resource may be deleted
			LOGGER.catching(e);
			return LOGGER.traceExit(Optional.empty());
		}

	}

	@Override
	public long determineSize(ResourceReference reference) {
		LOGGER.traceEntry(null, reference);
		try {
			Path path = reference.toPath();
			// Directories, missing files and read errors all give -1.
			if (Files.isRegularFile(path)) {
				return LOGGER.traceExit(Files.size(path));
			}
			return LOGGER.traceExit(-1L);
		} catch (IOException e) {
			LOGGER.catching(e);
			return LOGGER.traceExit(-1L);
		}
	}

	private Charset determineCharset(Path path) throws UnsupportedTypeException {
		// The override skips detection entirely, so detection failures cannot occur.
		if (fileEncodingOverride != null) {
			return fileEncodingOverride;
		}
		// A detected charset the JVM does not support falls back to the platform default.
		return detectCharset(path).orElse(Charset.defaultCharset());
	}

	/**
	 * Tries to detect the {@link Charset} of the file with the given {@link Path}. If successful, the {@link Charset}
	 * will be returned. If no {@link Charset} could be detected or the file could not be read,
	 * an {@link UnsupportedTypeException} will be thrown. If the detected charset is not supported,
	 * the empty optional is returned instead.
	 */
	protected static Optional<Charset> detectCharset(Path filePath) throws UnsupportedTypeException {
		LOGGER.traceEntry(null, filePath);

		CharsetDetector detector = new CharsetDetector();
		// CharsetDetector reads a sample and resets the stream, so the stream needs mark support,
		// which BufferedInputStream provides.
		try (InputStream is = new BufferedInputStream(Files.newInputStream(filePath))) {
			detector.setText(is);
			CharsetMatch match = detector.detect();
			// No match at all is treated as an unsupported file type, not as a default charset.
			if (match == null) {
				throw LOGGER.throwing(new UnsupportedTypeException(
						filePath + " has an unknown file type, which is not supported"));
			}
			// Charset.forName throws UnsupportedCharsetException for an unknown name, which leads
			// to the empty result below.
			return LOGGER.traceExit(Optional.of(Charset.forName(match.getName())));
		} catch (IOException e) {
			throw LOGGER.throwing(new UnsupportedTypeException("Unknown error while reading file " + filePath, e));
		} catch (UnsupportedCharsetException e) {
			// ignore this; returning
			// optional empty below
			LOGGER.catching(e);
		}
		return LOGGER.traceExit(Optional.empty());
	}

	private static String readStringWithoutBOM(Path path, Charset charset) throws IOException {
		try (BufferedReader reader = Files.newBufferedReader(path, charset);
			 StringWriter writer = new StringWriter()
		) {
			// The whole file is read into memory.
			reader.transferTo(writer);
			var content = writer.toString();
			// Only a single leading BOM character is removed. An empty file is returned unchanged.
			if (!content.isEmpty() && BOMS.contains(content.charAt(0))) {
				return content.substring(1);
			}
			return content;
		}
	}
}
