package com.melnevo.ide.eclipse.findings;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.eclipse.model.ResourceReferences;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;

/**
 * Visitor for the full resource tree, that collects the changed and removed resources.
 */
/* package */ class ChangeDeltaVisitor implements IResourceDeltaVisitor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Collected nodes that have been added/changed.
	 */
	private Set<IResource> addedOrChanged = new HashSet<>();

	/**
	 * Collected nodes that have been removed.
	 */
	private Set<IResource> removed = new HashSet<>();

	@Override
	public boolean visit(IResourceDelta delta) {
		IResource resource = delta.getResource();
		LOGGER.traceEntry(null, resource);

		// Ignore everything that is not a file.
		if (!(resource instanceof IFile)) {
			LOGGER.debug("Resource {} is not a file", resource);
			// Returning true keeps descending, so files inside folders and projects are still
			// visited.
			return LOGGER.traceExit(true);
		}

		// Kind and flags are checked separately: a changed delta counts only if it carries CONTENT or
		// REPLACED, while added and removed deltas always count.
		boolean hasContentChange = (delta.getFlags() & IResourceDelta.CONTENT) != 0;
		boolean hasReplacedChange = (delta.getFlags() & IResourceDelta.REPLACED) != 0;

		// Only content changes and replacements are relevant.
		if (delta.getKind() == IResourceDelta.CHANGED && !hasContentChange && !hasReplacedChange) {
			LOGGER.trace("Ignoring changed resource {}: flags {} are not relevant", resource, delta.getFlags());
			// Files have no children, so returning false only ends this branch and skips nothing.
			return LOGGER.traceExit(false);
		}

		// We don't distinguish between added and changed even though they come from different constants.
		if (delta.getKind() == IResourceDelta.ADDED || delta.getKind() == IResourceDelta.CHANGED) {
			LOGGER.debug("Found added/changed resource");
			addedOrChanged.add(resource);
		} else if (delta.getKind() == IResourceDelta.REMOVED) {
			LOGGER.debug("Found removed resource");
			removed.add(resource);
		} else {
			// Any other kind is only logged and is added to neither set.
			LOGGER.debug("Resource {} has some other change: {}", resource, delta.getKind());
		}
		return LOGGER.traceExit(true);
	}

	public Set<ResourceReference> getAddedOrChangedResources() {
		// Resources that ResourceReferences cannot map come back empty and are dropped, so the
		// result may be smaller than the collected set. The returned set is immutable.
		return addedOrChanged.stream().map(ResourceReferences::fromIResource).map(opt -> opt.orElse(null))
				.filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
	}

	public Set<ResourceReference> getRemovedResources() {
		return removed.stream().map(ResourceReferences::fromIResource).map(opt -> opt.orElse(null))
				.filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
	}
}
