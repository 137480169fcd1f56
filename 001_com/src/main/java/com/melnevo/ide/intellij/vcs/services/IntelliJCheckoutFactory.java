/*
 * Adds SVN detection to the generic checkout factory. The supported checkouts are listed with the
 * inherited types first and this factory's extra types after them. Each extra type is an enum
 * constant that tries to open a checkout for a project and logs whether one was found.
 */
package com.melnevo.ide.intellij.vcs.services;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;
import com.melnevo.ide.commons.vcs.services.impl.GenericCheckoutFactory;
import com.melnevo.ide.intellij.vcs.svn.SvnCheckout;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Factory for creating supported checkouts in an IntelliJ environment. */
@SuppressWarnings("UnstableApiUsage")
public class IntelliJCheckoutFactory extends GenericCheckoutFactory {

	private static final Logger LOGGER = LogManager.getLogger(IntelliJCheckoutFactory.class);

	/**
	 * Each constant is a single shared checkout type, and values() supplies every one of them to
	 * getSupportedCheckouts.
	 */
	private enum MoreSupportedCheckouts implements ISupportedCheckout {
		SVN {
			@Override
			public String getDisplayName() {
				return "SVN";
			}

			@Override
			public Optional<SvnCheckout> openCheckout(IIDEProject project) {
				// The wrapped project must be an IntelliJ Project, or this cast throws
				// ClassCastException.
				Project intellijProject = (Project) project.getProject();
				Optional<SvnCheckout> svnCheckout = SvnCheckout.open(intellijProject);
				if (svnCheckout.isPresent()) {
					LOGGER.debug("Found {} checkout.", getDisplayName());
					return svnCheckout;
				}
				LOGGER.debug("Did not find {} checkout.", getDisplayName());
				return Optional.empty();
			}
		}
	}

	@Override
	public ImmutableList<ISupportedCheckout> getSupportedCheckouts() {
		// The inherited entries come first, then each enum constant in declaration order, so
		// currently SVN is last.
		return ImmutableList.<ISupportedCheckout>builder().addAll(super.getSupportedCheckouts())
				.add(MoreSupportedCheckouts.values())
				.build();
	}
}
