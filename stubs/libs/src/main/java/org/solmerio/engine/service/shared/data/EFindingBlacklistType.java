// Stand-in for the maker's library enum org.solmerio.engine.service.shared.data.EFindingBlacklistType (not served by
// any registry): only the members this project uses.
package org.solmerio.engine.service.shared.data;

/** Ways a user can flag a finding. */
public enum EFindingBlacklistType {

	/** The finding is wrong. */
	FALSE_POSITIVE,

	/** The finding is right but accepted. */
	TOLERATION
}
