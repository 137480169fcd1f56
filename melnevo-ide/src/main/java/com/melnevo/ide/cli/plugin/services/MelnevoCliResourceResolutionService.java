package com.melnevo.ide.cli.plugin.services;

import com.sigpwned.chardet4j.com.ibm.icu.text.CharsetDetector;
import com.sigpwned.chardet4j.com.ibm.icu.text.CharsetMatch;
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
 * File system service for opening select text files located on the file system.
 */
public class MelnevoCliResourceResolutionService implements IResourceResolutionService {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Matches the byte order mark as a decoded character, either in its normal form U+FEFF or
	 * byte-swapped as U+FFFE.
	 */
	private static final Set<Character> BOMS = Set.of('\ufeff', '\ufffe');
	private final @Nullable Charset fileEncodingOverride;

	/**
	 * Constructor. If a fileEncodingOverride is provided the resource resolution service opens the provided
	 * files with the provided fileEncodingOverride. If no charset is provided it tries to detect the charset and
	 * if no particular one was found falls back to {@link Charset#defaultCharset()}.
	 *
	 * @param fileEncodingOverride the file encoding to use for reading
	 */
	public MelnevoCliResourceResolutionService(@Nullable Charset fileEncodingOverride) {
		this.fileEncodingOverride = fileEncodingOverride;
	}

	/**
	 * Reads the given file and returns its contents without a leading byte order mark.
	 *
	 * @throws UnsupportedTypeException case the fileType was not text, or the encoding could not be resolved correctly.
	 */
	@Override
	public Optional<String> readContents(ResourceReference resource) throws UnsupportedTypeException {
		LOGGER.traceEntry(null, resource);

		Path path = resource.toPath();
		// A missing file yields an empty result, not an exception.
		if (!Files.exists(path)) {
			return LOGGER.traceExit(Optional.empty());
		}
		try {
			// UnsupportedTypeException from charset detection is not caught here and reaches the
			// caller.
			Charset charset = determineCharset(path);
			String contents = readStringWithoutBOM(path, charset);
			LOGGER.traceExit(contents.length());
			return Optional.of(contents);
		} catch (MalformedInputException | UnsupportedCharsetException e) {
			// got the error for an invalid charset
			throw new UnsupportedTypeException(
					"The file " + path + " is encoded in a different charset as specified.", e);
		} catch (IOException | NegativeArraySizeException e) {
			// These read failures are logged and reported as empty contents instead of being
			// thrown.
			LOGGER.catching(e);
			return LOGGER.traceExit(Optional.empty());
		}
	}

	@Override
	public long determineSize(ResourceReference reference) {
		LOGGER.traceEntry(null, reference);
		try {
			Path path = reference.toPath();
			// Directories, missing paths and I/O errors all report -1.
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
		if (fileEncodingOverride != null) {
			return fileEncodingOverride;
		}
		// An explicit override always wins. Detection runs only without one, and falls back to the
		// JVM default charset when the detected name is not supported by the JVM.
		return detectCharset(path).orElse(Charset.defaultCharset());
	}

	protected static Optional<Charset> detectCharset(Path filePath) throws UnsupportedTypeException {
		LOGGER.traceEntry(null, filePath);

		CharsetDetector detector = new CharsetDetector();
		// Buffered because ICU's detector reads ahead and then resets the stream, which needs mark
		// support.
		try (InputStream is = new BufferedInputStream(Files.newInputStream(filePath))) {
			detector.setText(is);

			CharsetMatch match = detector.detect();
			// No match at all means the content is treated as an unsupported file type.
			if (match == null) {
				throw LOGGER.throwing(new UnsupportedTypeException(filePath + " has an unknown file type, which is not supported"));
			}
			// A detected name the JVM does not know lands in the UnsupportedCharsetException
			// branch and yields empty.
			return LOGGER.traceExit(Optional.of(Charset.forName(match.getName())));
		} catch (IOException e) {
			throw LOGGER.throwing(new UnsupportedTypeException("Unknown error while reading file " + filePath, e));
		} catch (UnsupportedCharsetException e) {
			LOGGER.catching(e);
			return LOGGER.traceExit(Optional.empty());
		}

	}

	private static String readStringWithoutBOM(Path path, Charset charset) throws IOException {
		try (BufferedReader reader = Files.newBufferedReader(path, charset); StringWriter writer = new StringWriter()) {
			reader.transferTo(writer);
			String content = writer.toString();
			// Strips at most one leading BOM character; the isEmpty check guards charAt on an
			// empty file.
			if (!content.isEmpty() && BOMS.contains(content.charAt(0))) {
				return content.substring(1);
			}

			return content;
		}
	}

}
