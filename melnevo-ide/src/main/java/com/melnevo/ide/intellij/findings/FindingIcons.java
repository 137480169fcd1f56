package com.melnevo.ide.intellij.findings;

import com.intellij.ui.LayeredIcon;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.FindingFetchResult;
import com.melnevo.ide.commons.findings.IdeFinding;

import icons.MelnevoIcons;

import javax.swing.Icon;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helper class for fetching icons in the finding tree.
 */
public class FindingIcons {

	/**
	 * Judge the proper icon for this finding based on severity and PreCommit.
	 */
	public static Icon getIcon(IdeFinding finding) {
		// Only RED and YELLOW assessments are accepted here.
		Icon icon = forAssessment(finding.getAssessment());
		// An empty base branch marks a pre-commit finding. It gets the pre-commit badge layered
		// over the severity icon.
		if (finding.getBaseBranch().isEmpty()) {
			icon = LayeredIcon.create(icon, MelnevoIcons.NodeModifiers.PRECOMMIT);
		}
		return icon;
	}

	/**
	 * Returns the icon for the tree node matching the assessment.
	 */
	public static Icon forAssessment(EAssessment assessment) {
		return switch (assessment) {
			case RED -> MelnevoIcons.Nodes.RED_FINDING;
			case YELLOW -> MelnevoIcons.Nodes.YELLOW_FINDING;
			// Any other assessment throws, so callers may only pass RED or YELLOW findings.
			default -> throw new IllegalArgumentException(assessment.name());
		};
	}

	/**
	 * Returns the icon for the state of finding fetches (success, failure, pending) to be rendered in the status bar.
	 */
	public static Icon forFindingFetchStateInStatusBar(@Nullable FindingFetchResult result, boolean isPending) {
		// A running fetch wins over any earlier result.
		if (isPending) {
			return MelnevoIcons.StatusBar.FetchState.PENDING;
		}

		// Null means no fetch has finished yet.
		if (result == null) {
			return MelnevoIcons.StatusBar.FetchState.NOT_YET_FETCHED;
		}

		return result.map(
				success -> MelnevoIcons.StatusBar.FetchState.SUCCESS,
				error -> MelnevoIcons.StatusBar.FetchState.ERROR
		);
	}

	/**
	 * Returns the icon for the state of finding fetches (success, failure, pending) to be rendered in a toolbar.
	 */
	public static Icon forFindingFetchStateInToolbar(@Nullable FindingFetchResult result, boolean isPending) {
		// Same precedence as in the status bar: a running fetch wins over any earlier result.
		if (isPending) {
			return MelnevoIcons.Toolbars.FetchState.PENDING;
		}

		// Null means no fetch has finished yet.
		if (result == null) {
			return MelnevoIcons.Toolbars.FetchState.NOT_YET_FETCHED;
		}

		return result.map(
				success -> MelnevoIcons.Toolbars.FetchState.SUCCESS,
				error -> MelnevoIcons.Toolbars.FetchState.ERROR
		);
	}

	public static Icon forFileWarnings() {
		return MelnevoIcons.Nodes.FILE_WARNING;
	}
}
