package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Problems that can be reported during the computation of {@link RemoteResourceMapping}s.
 */
public final class MappingProblem {

	/**
	 * The type of this problem.
	 */
	private final EType type;

	/**
	 * The contextual information for this problem.
	 */
	private final String[] context;

	/**
	 * An optional reference to a directory or file on which the problem occurred.
	 */
	private final @Nullable ResourceReference mappingRoot;

	/** Types of mapping problems. */
	public enum EType {

		/**
		 * Indicates that the resource was excluded from mapping.
		 */
		RESOURCE_NOT_MELNEVO_ENABLED,

		/**
		 * Indicates that no mapping to a Melnevo server was found for a folder.
		 */
		NO_MELNEVO_SERVER,

		/**
		 * Indicates that no mapping to a Melnevo project was found for a folder.
		 */
		NO_MELNEVO_PROJECT,

		/**
		 * Indicates that no mapping to a Melnevo server or project was found for a folder.
		 */
		NO_MAPPING_FOUND,

		/** Indicates that a TOML configuration file is invalid. */
		TOML_CONFIG_INVALID
	}

	/**
	 * Type and context must not be null; mappingRoot may be. Only tomlConfigInvalid passes a
	 * context value (its message), so every other problem has an empty context.
	 */
	private MappingProblem(EType type, @Nullable ResourceReference mappingRoot, String... context) {
		this.type = Objects.requireNonNull(type);
		this.mappingRoot = mappingRoot;
		this.context = Objects.requireNonNull(context);
	}

	/** Returns the {@link EType} of this problem. */
	public EType getType() {
		return type;
	}

	/** Returns the {@code index}-th context for this problem. */
	public String getContext(int index) {
		// The index must be below the context length, or an ArrayIndexOutOfBoundsException is
		// thrown. Only TOML_CONFIG_INVALID problems have a valid index, namely 0.
		return context[index];
	}

	/**
	 * Returns an optional reference to a directory or file on which the problem occurred.
	 */
	public Optional<ResourceReference> getMappingRoot() {
		return Optional.ofNullable(mappingRoot);
	}

	/**
	 * Returns a {@link MappingProblem} of type {@link EType#RESOURCE_NOT_MELNEVO_ENABLED} for the given
	 * {@code mappingRoot} folder.
	 */
	public static MappingProblem resourceNotMelnevoEnabled(@Nullable ResourceReference mappingRoot) {
		// Unlike the other factories that take a root, this one accepts null, in which case
		// getMappingRoot is empty.
		return new MappingProblem(EType.RESOURCE_NOT_MELNEVO_ENABLED, mappingRoot);
	}

	/**
	 * Returns a {@link MappingProblem} of type {@link EType#NO_MELNEVO_PROJECT} for the given {@code mappingRoot}
	 * folder.
	 */
	public static MappingProblem noMelnevoProject(ResourceReference mappingRoot) {
		return new MappingProblem(EType.NO_MELNEVO_PROJECT, mappingRoot);
	}

	/**
	 * Returns a {@link MappingProblem} of type {@link EType#NO_MELNEVO_SERVER} for the given {@code mappingRoot}
	 * folder.
	 */
	public static MappingProblem noMelnevoServer(ResourceReference mappingRoot) {
		return new MappingProblem(EType.NO_MELNEVO_SERVER, mappingRoot);
	}

	/**
	 * Returns a {@link MappingProblem} of type {@link EType#NO_MAPPING_FOUND} without a mapping root.
	 */
	public static MappingProblem noMappingFound() {
		// No folder applies here, so getMappingRoot always returns empty.
		return new MappingProblem(EType.NO_MAPPING_FOUND, null);
	}

	/**
	 * Returns a {@link MappingProblem} of type {@link EType#TOML_CONFIG_INVALID} for the given
	 * {@code invalidTomlFile} file and an error {@code message} to display.
	 */
	public static MappingProblem tomlConfigInvalid(Path invalidTomlFile, String message) {
		// The TOML path is turned into a file reference through its URI. The message becomes
		// context 0.
		ResourceReference invalidTomlReference = ResourceReference.forFile(invalidTomlFile.toUri());
		return new MappingProblem(EType.TOML_CONFIG_INVALID, invalidTomlReference, message);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		MappingProblem that = (MappingProblem) other;
		// Context arrays are compared by content rather than identity, so two problems with equal
		// messages are equal.
		return type == that.type && Objects.equals(mappingRoot, that.mappingRoot)
				&& Arrays.equals(context, that.context);
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode keeps the hash consistent with the content-based equals. Passing the
		// array directly to Objects.hash would hash it by identity.
		return Objects.hash(type, mappingRoot, Arrays.hashCode(context));
	}

	@Override
	public String toString() {
		// The reflective output lists context, mappingRoot and type, in that order because fields
		// are sorted by name.
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
