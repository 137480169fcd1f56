package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Describes problems in mapping a {@link ResourceReference} to a remote resource.
 */
public final class MappingProblem {

	private final EType type;
	private final @Nullable ResourceReference mappingRoot;
	/**
	 * Only tomlConfigInvalid fills this, with a single message. Every other factory leaves it
	 * empty.
	 */
	private final String[] context;

	/**
	 * Enum describing the type of the mapping problem.
	 */
	public enum EType {

		/** A file is not located inside the root directory of a Melnevo-enabled project. */
		RESOURCE_NOT_MELNEVO_ENABLED,
		/** No matching Melnevo server is configured. */
		NO_MELNEVO_SERVER,
		/** No project is linked in Melnevo. */
		NO_MELNEVO_PROJECT,
		/** No mapping could be found for the target resource. */
		NO_MAPPING_FOUND,
		/** The .melnevo.toml configuration in the resource's root directory 
		 * is invalid and could not be read. */
		TOML_CONFIG_INVALID
	}

	private MappingProblem(EType type, @Nullable ResourceReference mappingRoot, String... context) {
		this.type = Objects.requireNonNull(type);
		this.mappingRoot = mappingRoot;
		// A factory that passes no context gets an empty varargs array, never null. The check only
		// rejects an explicit null array.
		this.context = Objects.requireNonNull(context);
	}

	/**
	 * Returns the type of the mapping problem.
	 */
	public EType getType() {
		return type;
	}

	/**
	 * Returns some context information for the mapping failure. This information only
	 * serves for more details in the user notification and is not (meant to be)
	 * further processed.
	 *
	 * @param index 0-based index of the context information.
	 */
	public String getContext(int index) {
		// Throws ArrayIndexOutOfBoundsException when the index is out of range. Index 0 is valid
		// only for TOML_CONFIG_INVALID; the other types have no context.
		return context[index];
	}

	/**
	 * Returns the resource for which mapping was tried, which usually is a root
	 * directory of integrated projects (but that is not guaranteed).
	 */
	public Optional<ResourceReference> getMappingRoot() {
		return Optional.ofNullable(mappingRoot);
	}

	/**
	 * Creates a new {@link MappingProblem} for the given arguments.
	 */
	public static MappingProblem resourceNotMelnevoEnabled(@Nullable ResourceReference mappingRoot) {
		return new MappingProblem(EType.RESOURCE_NOT_MELNEVO_ENABLED, mappingRoot);
	}

	/**
	 * Creates a new {@link MappingProblem} for the given arguments.
	 */
	public static MappingProblem noMelnevoProject(ResourceReference mappingRoot) {
		return new MappingProblem(EType.NO_MELNEVO_PROJECT, mappingRoot);
	}

	/**
	 * @param mappingRoot Root directory of the project.
	 * @return Created mapping problem.
	 */
	public static MappingProblem noMelnevoServer(ResourceReference mappingRoot) {
		return new MappingProblem(EType.NO_MELNEVO_SERVER, mappingRoot);
	}

	/**
	 * Creates a new {@link MappingProblem} for the given arguments to signal the
	 * absence of a mapping.
	 * 
	 * See also {@link EType#NO_MAPPING_FOUND}.
	 */
	public static MappingProblem noMappingFound() {
		// There is no mapping root here, so getMappingRoot() returns an empty Optional for this
		// type.
		return new MappingProblem(EType.NO_MAPPING_FOUND, null);
	}

	/**
	 * Creates a new {@link MappingProblem} to signal that the {@code .melnevo.toml} file is invalid.
	 */
	public static MappingProblem tomlConfigInvalid(Path invalidTomlFile, String message) {
		// Here the root is the invalid TOML file itself, not a directory.
		ResourceReference invalidTomlReference = ResourceReference.forFile(invalidTomlFile.toUri());
		return new MappingProblem(EType.TOML_CONFIG_INVALID, invalidTomlReference, message);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		MappingProblem that = (MappingProblem) other;
		// Arrays.equals compares the context by content, since array equals() only checks
		// identity.
		return type == that.type && Objects.equals(mappingRoot, that.mappingRoot)
				&& Arrays.equals(context, that.context);
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode matches the content comparison in equals(), so equal problems hash
		// alike.
		return Objects.hash(type, mappingRoot, Arrays.hashCode(context));
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
