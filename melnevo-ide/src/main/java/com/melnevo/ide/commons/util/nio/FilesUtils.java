package com.melnevo.ide.commons.util.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Utilities for working with {@link Files}. */
public final class FilesUtils {

	private FilesUtils() {
		// utility class
	}

	/**
	 * Returns the paths below the given start (the start itself included) that match the filter, walking the
	 * file tree recursively.
	 */
	public static List<Path> findFiles(Path start, Predicate<Path> filter) throws IOException {
		try (Stream<Path> paths = Files.walk(start)) {
			return paths.filter(filter).toList();
		}
	}
}
