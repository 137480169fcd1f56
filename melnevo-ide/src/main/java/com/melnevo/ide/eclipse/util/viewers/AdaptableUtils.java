package com.melnevo.ide.eclipse.util.viewers;

import java.util.Optional;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;

/** Adapts objects to other types. */
public final class AdaptableUtils {

	private AdaptableUtils() {
	}

	/**
	 * Adapts the object to the given type. With {@code viaContainingProject}, an object adaptable to a resource also
	 * counts as adaptable to that resource's project (and projects are asked for through the resource).
	 */
	public static <T> Optional<T> getMatchingAdapter(@Nullable Object adaptable, Class<T> type,
			boolean viaContainingProject) {
		if (adaptable == null) {
			return Optional.empty();
		}
		T adapter = Adapters.adapt(adaptable, type, true);
		if (adapter != null) {
			return Optional.of(adapter);
		}
		if (viaContainingProject) {
			IResource resource = Adapters.adapt(adaptable, IResource.class, true);
			if (resource != null && type.isInstance(resource.getProject())) {
				return Optional.of(type.cast(resource.getProject()));
			}
		}
		return Optional.empty();
	}
}
