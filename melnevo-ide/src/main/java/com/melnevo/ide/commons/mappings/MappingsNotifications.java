/*
 * Turns a failed resource mapping into a user-facing notification object. The failure can come
 * from a `MappingProblem`, which is dispatched on its type, or from a mapping exception, which is
 * dispatched on its runtime class. Any case neither method recognises ends in
 * `IllegalArgumentException`.
 */
package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.exceptions.NoMappingFoundException;
import com.melnevo.ide.commons.mappings.exceptions.ResourceNotMelnevoEnabledException;
import com.melnevo.ide.commons.mappings.exceptions.TomlConfigInvalidException;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoProjectConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoServerConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.ResourceNotMelnevoEnabledNotification;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;

import java.util.NoSuchElementException;

/** Helpers for creating notifications based on {@link MappingProblem}s. */
public final class MappingsNotifications {

	/**
	 * Creates a {@link INotification} that describes the given problem. The given resource will be used as the first
	 * element in the notification's resource chain.
	 */
	public static INotification<?> mappingProblem(ResourceReference resource, MappingProblem mappingProblem) {
		// The switch has no default branch; a type not listed falls through to the throw after the
		// switch. A null type would throw `NullPointerException` at the switch itself.
		switch (mappingProblem.getType()) {
		case RESOURCE_NOT_MELNEVO_ENABLED:
			return new ResourceNotMelnevoEnabledNotification(resource);
		case NO_MAPPING_FOUND:
			return new NoMappingFoundNotification(resource);
		case TOML_CONFIG_INVALID:
			// The invalid-config notification is built from the mapping root and the first context
			// entry, not from the given resource. A problem with no mapping root throws
			// `NoSuchElementException`.
			return new TomlConfigInvalidNotification(
					mappingProblem.getMappingRoot().orElseThrow(NoSuchElementException::new),
					mappingProblem.getContext(0));
		case NO_MELNEVO_SERVER:
			return new NoMelnevoServerConfiguredNotification(resource);
		case NO_MELNEVO_PROJECT:
			return new NoMelnevoProjectConfiguredNotification(resource);
		}

		// Reached only for problem types that have no case above.
		throw new IllegalArgumentException("Unknown mapping problem: " + mappingProblem);
	}

	/**
	 * Creates a {@link INotification} that describes why the resource of the given exception could not be mapped.
	 */
	public static INotification<?> fromException(MappingExceptionBase exception) {
		// The resource is extracted before the class checks, so it is read even for the TOML case,
		// which does not use it.
		ResourceReference resource = exception.getResource().getResource();
		if (exception instanceof ResourceNotMelnevoEnabledException) {
			return new ResourceNotMelnevoEnabledNotification(resource);
		}
		// The pattern variable gives access to the config file and its detail, which the
		// invalid-config notification uses in place of the resource.
		if (exception instanceof TomlConfigInvalidException tomlConfigInvalidException) {
			return new TomlConfigInvalidNotification(tomlConfigInvalidException.getTomlFile(),
					tomlConfigInvalidException.getDetail());
		}
		if (exception instanceof NoMappingFoundException) {
			return new NoMappingFoundNotification(resource);
		}
		// The original exception is passed as the cause, so its stack trace survives in the thrown
		// error.
		throw new IllegalArgumentException("Unknown mapping exception: " + exception, exception);
	}
}
