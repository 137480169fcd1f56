package com.melnevo.ide.eclipse.model;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.UriUtils;

import java.net.URI;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IResource;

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
}
