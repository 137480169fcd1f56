/*
 * Turns the state of a findings fetch into tooltip text and icons for the status bar and toolbar
 * widgets. In the tooltip, the pending flag takes priority over any earlier result.
 */
package com.melnevo.ide.intellij.findings;

import com.melnevo.ide.commons.findings.FindingFetchResult;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import javax.swing.Icon;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class FindingsFetchStateWidgetUtils {

	public static String getTooltipText(
			@Nullable FindingFetchResult result, boolean isPending) {
		// Pending is checked before the result, so a running fetch shows the pending text even
		// when an older result exists; a null result with nothing pending means nothing has been
		// fetched yet.
		if (isPending) {
			return MessageBundles.getMessage(FindingsFetchStateWidgetUtils.class, "FindingsFetchStateWidgetUtils" +
					".tooltip" +
					".pending");
		} else if (result == null) {
			return MessageBundles.getMessage(FindingsFetchStateWidgetUtils.class,
					"FindingsFetchStateWidgetUtils" +
							".tooltip" +
							".hasNotBeenFetched");
		}

		// The result's map picks a branch by outcome; a failure shows its own message when it has
		// one and falls back to the generic failure text otherwise.
		return result.map(
				success -> MessageBundles.getMessage(FindingsFetchStateWidgetUtils.class,
						"FindingsFetchStateWidgetUtils" +
								".tooltip" +
								".successful"),
				failure -> {
					if (failure.getMessage() != null) {
						return failure.getMessage();
					}
					return MessageBundles.getMessage(FindingsFetchStateWidgetUtils.class,
							"FindingsFetchStateWidgetUtils" +
									".tooltip" +
									".failure");
				}
		);
	}

	public static Icon getIconForStatusBar(
			@Nullable FindingFetchResult result, boolean isPending
	) {
		// Icon choice is delegated with the same arguments, and each widget location has its own
		// FindingIcons method.
		return FindingIcons.forFindingFetchStateInStatusBar(result, isPending);
	}

	public static Icon getIconForToolbar(
			@Nullable FindingFetchResult result, boolean isPending
	) {
		return FindingIcons.forFindingFetchStateInToolbar(result, isPending);
	}

}
