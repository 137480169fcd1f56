package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The plugin is connected to a server that is unknown to Melnevo. It is
 * unclear whether authentication failed or if the server URL is wrong.
 * <p>
 * If {@link #getMappingRoot()} is not null, it is possible to inform the user
 * about the server that is mapped to this mapping root.
 */
public final class ServerUnknownNotification implements INotification<ServerUnknownNotification> {

    private final @Nullable ResourceReference mappingRoot;

    private final String serverUrl;

    /** Constructor. */
    public ServerUnknownNotification(@Nullable ResourceReference mappingRoot, String serverUrl) {
        this.mappingRoot = mappingRoot;
        // A missing URL fails at construction rather than later in equality or display code.
        this.serverUrl = Objects.requireNonNull(serverUrl);
    }

    /**
     * Two notifications match only if both the mapping root and the URL are equal. Two null roots
     * count as equal.
     */
    @Override
    public boolean isSubsumedBy(ServerUnknownNotification that) {
        return Objects.equals(this.mappingRoot, that.getMappingRoot()) && Objects.equals(this.serverUrl,
                that.getServerUrl());
    }

    /**
     * Double dispatch lets the visitor handle this type without instanceof checks.
     */
    @Override
    public void accept(INotificationVisitor visitor) {
        visitor.reportServerUnknown(this);
    }

    /** The workspace mapping root. May be <code>null</code>. */
    public @Nullable ResourceReference getMappingRoot() {
        return mappingRoot;
    }

    /** The unknown server URL. */
    public String getServerUrl() {
        return serverUrl;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints mappingRoot and serverUrl, in name order, via reflection.
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }

}
