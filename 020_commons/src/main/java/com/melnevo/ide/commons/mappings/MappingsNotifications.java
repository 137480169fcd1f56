package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoProjectNotification;
import com.melnevo.ide.commons.notification.impl.NoMelnevoServerNotification;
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
		// Each problem type maps to exactly one notification; a type with no case here falls
		// through to the exception below.
		switch (mappingProblem.getType()) {
		case RESOURCE_NOT_MELNEVO_ENABLED:
			return new ResourceNotMelnevoEnabledNotification(resource);
		case NO_MAPPING_FOUND:
			return new NoMappingFoundNotification(resource);
		case TOML_CONFIG_INVALID:
			// Unlike the other cases, this notification names the mapping root rather than the
			// given resource. It throws NoSuchElementException if the problem carries no root.
			return new TomlConfigInvalidNotification(
					mappingProblem.getMappingRoot().orElseThrow(NoSuchElementException::new),
					mappingProblem.getContext(0));
		case NO_MELNEVO_SERVER:
			return new NoMelnevoServerNotification(resource);
		case NO_MELNEVO_PROJECT:
			return new NoMelnevoProjectNotification(resource);
		}

		throw new IllegalArgumentException("Unknown mapping problem: " + mappingProblem);
	}
}
