package com.melnevo.ide.eclipse.model;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.net.UriUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

public class ResourceReferences {
    /**
     * A null resource yields empty. Every type other than FILE becomes a folder reference with a
     * trailing slash, so "/ws/src" becomes "/ws/src/".
     */
    public static Optional<ResourceReference> fromIResource(@Nullable IResource resource) {
        if (resource == null) {
            return Optional.empty();
        }
        URI uri = resource.getLocationURI();
        if (resource.getType() == IResource.FILE) {
            return Optional.of(ResourceReference.forFile(uri));
        }
        return Optional.of(ResourceReference.forFolder(UriUtils.ensurePathHasTrailingSlash(uri)));
    }

    /**
     * Returns the workspace resource at the reference's location: a file for a file reference, a folder or project
     * otherwise. Where nested projects share the location, the resource of the innermost project is returned.
     */
    public static Optional<IResource> toIResource(ResourceReference reference) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IResource[] candidates = reference.isFile() ? root.findFilesForLocationURI(reference.toUri())
                : root.findContainersForLocationURI(reference.toUri());
        return Arrays.stream(candidates).min(Comparator.comparingInt(resource -> resource.getFullPath().segmentCount()));
    }
}
