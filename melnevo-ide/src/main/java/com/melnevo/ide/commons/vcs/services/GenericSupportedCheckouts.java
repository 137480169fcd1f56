package com.melnevo.ide.commons.vcs.services;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.git.JGitCheckout;
import com.melnevo.ide.commons.vcs.svn.SvnKitCheckout;

import java.util.Optional;

/**
 * The kinds of checkouts that can be opened in any host, as they only need the file system.
 */
public enum GenericSupportedCheckouts implements ISupportedCheckout {

	/** Git checkouts, opened with JGit. */
	GENERIC_GIT("Git") {
		@Override
		public Optional<? extends ICheckout> openCheckout(ResourceReference resource) throws CheckoutException {
			if (!resource.hasPath()) {
				return Optional.empty();
			}
			return JGitCheckout.open(resource.toPath());
		}
	},

	/** Subversion working copies, opened with SVNKit. */
	GENERIC_SVN("SVN") {
		@Override
		public Optional<? extends ICheckout> openCheckout(ResourceReference resource) {
			if (!resource.hasPath()) {
				return Optional.empty();
			}
			return SvnKitCheckout.open(resource.toPath());
		}
	};

	private final String displayName;

	GenericSupportedCheckouts(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
}
