/*
 * Turns file-specific analysis warnings from fetched findings results into warning notifications,
 * keeping only those of type FILE_EXCLUDED and dropping every other type. Each kept warning yields
 * one pre-commit problem notification whose title is the warning type's name and whose text is the
 * warning message.
 */
package com.melnevo.ide.cli.findings.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.PreCommitProblemNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;

import java.util.Objects;

/**
 * A {@link IFindingsFetchSuccessRenderer} that renders excluded files as {@link PreCommitProblemNotification}s via an
 * {@link INotificationService}.
 */
public class LegacyNotificationExcludedFileAnalysisWarningsRenderer implements IFindingsFetchSuccessRenderer {

	private final INotificationService notificationService;

	public LegacyNotificationExcludedFileAnalysisWarningsRenderer(INotificationService notificationService) {
		this.notificationService = Objects.requireNonNull(notificationService);
	}

	@Override
	public void render(ImmutableList<FindingsFetchSuccess> results) {
		// The warnings of all results are flattened into a single stream, so an empty result list,
		// or results without warnings, report nothing.
		results.stream().flatMap(result -> result.getFileSpecificWarnings().stream()).forEach(warning -> {
			if (warning.getType() == FileAnalysisWarning.EWarningType.FILE_EXCLUDED) {
				notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.WARNING,
						new PreCommitProblemNotification(warning.getType().toString(), warning.getMessage()));
			}
		});
	}
}
