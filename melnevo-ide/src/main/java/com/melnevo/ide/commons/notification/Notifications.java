/*
 * Translates a mapping problem for a resource into the matching concrete notification, choosing
 * the class by the problem's type.
 */
package com.melnevo.ide.commons.notification;

import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoProjectConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoServerConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.ResourceNotMelnevoEnabledNotification;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;

import java.util.NoSuchElementException;

/** Factory methods to instantiate notifications in a type-safe way. */
public final class Notifications {

	/**
	 * The return type is a wildcard because the concrete notification class depends on the problem
	 * type.
	 */
	@SuppressWarnings("java:S1452")
	public static INotification<?> mappingProblem(ResourceReference resource, MappingProblem mappingProblem) {
		switch (mappingProblem.getType()) {
		case RESOURCE_NOT_MELNEVO_ENABLED:
			return new ResourceNotMelnevoEnabledNotification(resource);
		case NO_MAPPING_FOUND:
			return new NoMappingFoundNotification(resource);
		case TOML_CONFIG_INVALID:
			// Unlike the other cases, this uses the mapping root rather than the resource,
			// together with the first context entry; a problem without a mapping root throws
			// NoSuchElementException.
			return new TomlConfigInvalidNotification(
					mappingProblem.getMappingRoot().orElseThrow(NoSuchElementException::new),
					mappingProblem.getContext(0));
		case NO_MELNEVO_SERVER:
			return new NoMelnevoServerConfiguredNotification(resource);
		case NO_MELNEVO_PROJECT:
			return new NoMelnevoProjectConfiguredNotification(resource);
		}

		// Reached only when the type matches no case, such as a constant added to the enum without
		// a branch here.
		throw new IllegalArgumentException("Unknown mapping problem: " + mappingProblem);
	}
}
