/*
 * Turns fetched findings results into warning notifications, only for per-file warnings that mark
 * a file as excluded. The render method flattens each result's file-specific warnings into one
 * stream and passes each excluded-file warning to the injected notification service.
 */
package com.melnevo.ide.cli.findings.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.PreCommitProblemNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;

import java.util.List;
import java.util.Objects;

/**
 * Reports a {@link ENotificationSeverity#WARNING} notification for every excluded file analysis warning.
 */
public class LegacyNotificationExcludedFileAnalysisWarningsRenderer implements IFindingsFetchSuccessRenderer {

	private final INotificationService notificationService;

	public LegacyNotificationExcludedFileAnalysisWarningsRenderer(INotificationService notificationService) {
		// Fails fast on a null service at construction, so render needs no null check.
		this.notificationService = Objects.requireNonNull(notificationService);
	}

	@Override
	public void render(List<FindingsFetchSuccess> results) {
		results.stream()
				.flatMap(result -> result.getFileSpecificWarnings().stream())
				.forEach(warning -> {
					// Other warning types are skipped silently, and each matching warning yields
					// its own notification, so repeated warnings are reported repeatedly.
					if (warning.getType() == FileAnalysisWarning.EWarningType.FILE_EXCLUDED) {
						// The warning type's name becomes the notification title and its message
						// the body.
						notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.WARNING,
								new PreCommitProblemNotification(warning.getType().toString(), warning.getMessage()));
					}
				});
	}
}
