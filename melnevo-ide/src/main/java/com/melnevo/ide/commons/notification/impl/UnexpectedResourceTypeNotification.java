package com.melnevo.ide.commons.notification.impl;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

/**
 * Notification when the resource type of a resource is unexpected.
 */
public final class UnexpectedResourceTypeNotification implements INotification<UnexpectedResourceTypeNotification> {
	private final ResourceReference resource;
	private final RemoteResourceReference remoteReference;

	/**
	 * Constructor of the {@link UnexpectedResourceTypeNotification}.
	 *
	 * @param resource        the resource reference of the resource with an unexpected resource type
	 * @param remoteReference the remote resource reference of the resource with an unexpected resource type
	 */
	public UnexpectedResourceTypeNotification(ResourceReference resource, RemoteResourceReference remoteReference) {
		// The local and remote reference must agree on whether they denote a folder, otherwise
		// this throws IllegalArgumentException. The check runs before requireNonNull, so a null
		// argument already fails here with NullPointerException.
		Preconditions.checkArgument(resource.isFolder() == remoteReference.isFolder());
		this.resource = Objects.requireNonNull(resource);
		this.remoteReference = Objects.requireNonNull(remoteReference);
	}

	/**
	 * @return the resource reference of the resource with an unexpected resource type
	 */
	public ResourceReference getResource() {
		return resource;
	}

	/**
	 * @return the remote resource reference of the resource with an unexpected resource type
	 */
	public RemoteResourceReference getRemoteReference() {
		return remoteReference;
	}

	/**
	 * Implication is confined to one server, project and branch. Notifications that differ in any
	 * of these are never merged.
	 */
	@Override
	public boolean implies(UnexpectedResourceTypeNotification that) {
		if (!Objects.equals(this.remoteReference.getServerUrl(), that.remoteReference.getServerUrl())) {
			return false;
		}
		if (!Objects.equals(this.remoteReference.getMelnevoProject(), that.remoteReference.getMelnevoProject())) {
			return false;
		}
		if (!Objects.equals(this.remoteReference.getBranch(), that.remoteReference.getBranch())) {
			return false;
		}
		// Same resource at the same code path
		if (Objects.equals(this.resource, that.resource) && Objects.equals(this.remoteReference.getCodePath(),
				that.remoteReference.getCodePath())) {
			return true;
		}
		// Only notify once per unexpected folder
		if (this.remoteReference.isFolder() && that.remoteReference.isFolder()) {
			return that.remoteReference.getCodePath().hasPrefix(this.remoteReference.getCodePath());
		}
		return false;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
					   ENotificationVisibility visibility) {
		visitor.reportUnexpectedResourceType(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof UnexpectedResourceTypeNotification) {
			UnexpectedResourceTypeNotification that = (UnexpectedResourceTypeNotification) other;
			// Equality compares the whole remote reference, whereas implies looks only at its
			// server, project, branch, code path and folder flag.
			return Objects.equals(this.resource, that.resource) && Objects.equals(this.remoteReference,
					that.remoteReference);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.resource, this.remoteReference);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
