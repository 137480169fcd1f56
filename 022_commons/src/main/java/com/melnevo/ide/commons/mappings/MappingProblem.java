/*
 * Builds immutable value objects that record why a resource got no mappings: a reason from EType,
 * an optional mapping root, and optional extra strings. Callers can only get instances through the
 * static factories, because the constructor is private. Each factory fixes the reason, whether a
 * root is attached, and whether a context string is passed. Equality and hashing cover all three
 * parts and compare the context array by content, so two problems built by the same factory with
 * equal arguments are equal.
 */
package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Describes, why a resource does not have mappings */
public final class MappingProblem {

	/** Describes reasons, why a resource does not have mappings */
	public enum EType {
		RESOURCE_OUTSIDE_MAPPING_ROOT,
		NO_SERVERS_CONFIGURED,
		MAPPING_ROOT_NOT_CONFIGURED,
		NO_MELNEVO_SERVER,
		NO_MELNEVO_PROJECT,
		MELNEVO_PROJECT_UNKNOWN,
		MELNEVO_SERVER_UNKNOWN,
		NO_MAPPING_FOUND,
		TOML_CONFIG_INVALID
	}

	private final EType type;
	private final @Nullable ResourceReference mappingRoot;
	/**
	 * Extra strings for the problem. Only melnevoServerUnknown (the unknown server name) and
	 * tomlConfigInvalid (the message) pass one. All other factories leave this array empty.
	 */
	private final String[] context;

	/**
	 * Factories that pass no extra strings get an empty varargs array, not null. requireNonNull
	 * still rejects an explicitly passed null array, and a null type throws NullPointerException.
	 */
	private MappingProblem(EType type,
						   @Nullable ResourceReference mappingRoot,
						   String... context) {
		this.type = Objects.requireNonNull(type);
		this.mappingRoot = mappingRoot;
		this.context = Objects.requireNonNull(context);
	}

	public EType getType() {
		return type;
	}

	/** Returns extra context data */
	public String getContext(int index) {
		// Indexes straight into the array, so for problems built without context any index throws
		// ArrayIndexOutOfBoundsException. Index 0 is valid only for MELNEVO_SERVER_UNKNOWN and
		// TOML_CONFIG_INVALID, so callers must check getType first.
		return this.context[index];
	}

	/**
	 * Returns the mapping root, to which the reported problem applies. If no mapping root could be associated
	 * with the problem, empty is returned.
	 */
	public Optional<ResourceReference> getMappingRoot() {
		return Optional.ofNullable(this.mappingRoot);
	}

	public static MappingProblem resourceOutsideMappingRoot() {
		return new MappingProblem(EType.RESOURCE_OUTSIDE_MAPPING_ROOT, null);
	}

	public static MappingProblem noServersConfigured() {
		return new MappingProblem(EType.NO_SERVERS_CONFIGURED, null);
	}

	public static MappingProblem mappingRootNotConfigured(ResourceReference mappingRoot) {
		return new MappingProblem(EType.MAPPING_ROOT_NOT_CONFIGURED, mappingRoot);
	}

	public static MappingProblem noMelnevoProject(ResourceReference mappingRoot) {
		return new MappingProblem(EType.NO_MELNEVO_PROJECT, mappingRoot);
	}

	public static MappingProblem melnevoServerUnknown(ResourceReference mappingRoot, String unknownServerName) {
		return new MappingProblem(EType.MELNEVO_SERVER_UNKNOWN, mappingRoot, unknownServerName);
	}

	public static MappingProblem melnevoProjectUnknown(ResourceReference mappingRoot) {
		return new MappingProblem(EType.MELNEVO_PROJECT_UNKNOWN, mappingRoot);
	}

	public static MappingProblem noMelnevoServer(ResourceReference mappingRoot) {
		return new MappingProblem(EType.NO_MELNEVO_SERVER, mappingRoot);
	}

	/**
	 * Shares NO_MAPPING_FOUND with the overload below. The two differ only in whether
	 * getMappingRoot later returns a value, and because equals compares the root, their results
	 * are never equal to each other.
	 */
	public static MappingProblem noMappingFound() {
		return new MappingProblem(EType.NO_MAPPING_FOUND, null);
	}

	public static MappingProblem noMappingFound(ResourceReference mappingRoot) {
		return new MappingProblem(EType.NO_MAPPING_FOUND, mappingRoot);
	}

	public static MappingProblem tomlConfigInvalid(Path invalidTomlFile, String message) {
		// Here the mapping root is the invalid TOML file itself, turned into a file URI reference
		// rather than a directory root. The message becomes context entry 0.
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
		// Arrays.equals is required because arrays otherwise compare by identity. With it, two
		// melnevoServerUnknown problems for the same root and server name compare equal.
		return type == that.type && Objects.equals(mappingRoot, that.mappingRoot) && Arrays.equals(context,
				that.context);
	}

	@Override
	public int hashCode() {
		// Passes Arrays.hashCode of the context instead of the array itself, so the hash agrees
		// with the content-based equals.
		return Objects.hash(type, mappingRoot, Arrays.hashCode(context));
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
