/*
 * Immutable notification keyed by a SAP system id, reported through the visitor's SAP sync-timeout
 * method with the caller's visibility and severity. Equality and hashing use only the id.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.util.Objects;

public final class SapMelnevoSyncTimeoutNotification implements INotification<SapMelnevoSyncTimeoutNotification> {

	private final String sapSystemId;
	
	public SapMelnevoSyncTimeoutNotification(String sapSystemId) {
		// The id is stored unchecked, so it may be null.
		this.sapSystemId = sapSystemId;
	}
	
	public String getSapSystemId() {
		return sapSystemId;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportSapMelnevoSyncTimeout(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SapMelnevoSyncTimeoutNotification)) {
			return false;
		}
		SapMelnevoSyncTimeoutNotification that = (SapMelnevoSyncTimeoutNotification) other;
		return Objects.equals(sapSystemId, that.sapSystemId);
	}
	
	@Override
	public int hashCode() {
		// Objects.hashCode returns 0 for a null id. This matches equals, which treats two null ids
		// as equal.
		return Objects.hashCode(sapSystemId);
	}
	
	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
