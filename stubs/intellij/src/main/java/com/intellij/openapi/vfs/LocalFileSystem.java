/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.vfs.LocalFileSystem, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The local disk as a virtual file system. */
public class LocalFileSystem extends VirtualFileSystem {

	private static final LocalFileSystem INSTANCE = new LocalFileSystem();

	/** The local file system. */
	public static LocalFileSystem getInstance() {
		return INSTANCE;
	}

	@Override
	public @NotNull String getProtocol() {
		return "file";
	}

	/** The virtual file of an existing local file, or null. */
	public @Nullable VirtualFile findFileByIoFile(@NotNull File file) {
		return findFileByNioFile(file.toPath());
	}

	/** The virtual file of an existing local path, or null. */
	public @Nullable VirtualFile findFileByNioFile(@NotNull Path path) {
		Path absolute = path.toAbsolutePath().normalize();
		return Files.exists(absolute) ? new LocalVirtualFile(absolute) : null;
	}

	/** The virtual file of an existing local path, or null; the stand-in reads the disk anew at each lookup. */
	public @Nullable VirtualFile refreshAndFindFileByNioFile(@NotNull Path path) {
		return findFileByNioFile(path);
	}

	/** A file on the local disk. */
	private static final class LocalVirtualFile extends VirtualFile {

		private final Path path;

		private LocalVirtualFile(Path path) {
			this.path = path;
		}

		@Override
		public @NotNull VirtualFileSystem getFileSystem() {
			return INSTANCE;
		}

		@Override
		public @NotNull String getName() {
			Path name = path.getFileName();
			return name == null ? path.toString() : name.toString();
		}

		@Override
		public @NotNull String getPath() {
			return path.toString().replace(File.separatorChar, '/');
		}

		@Override
		public @Nullable VirtualFile getParent() {
			Path parent = path.getParent();
			return parent == null ? null : new LocalVirtualFile(parent);
		}

		@Override
		public boolean isDirectory() {
			return Files.isDirectory(path);
		}

		@Override
		public boolean isValid() {
			return Files.exists(path);
		}

		@Override
		public long getLength() {
			try {
				return Files.size(path);
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public byte @NotNull [] contentsToByteArray() throws IOException {
			return Files.readAllBytes(path);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof LocalVirtualFile other && other.path.equals(path);
		}

		@Override
		public int hashCode() {
			return Objects.hash(path);
		}
	}
}
