package com.melnevo.ide.commons.findings.tasks;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.browser.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.findings.FindingUris;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import java.net.URI;
import java.util.Objects;

/** Opens the details page of a finding on its Melnevo server in the web browser. */
public class OpenFindingInBrowserTask extends OpenInBrowserTaskBase {

	/** The finding to open. */
	private final IdeFinding finding;

	/** Creates a task that opens the given finding. */
	public OpenFindingInBrowserTask(IServiceRegistry serviceRegistry, ENotificationCause cause, IdeFinding finding) {
		super(serviceRegistry, "Opening finding in browser", cause);
		this.finding = Objects.requireNonNull(finding);
	}

	@Override
	protected ImmutableList<URI> computeUrlsToOpen() {
		// The link carries the server, project, finding ID and, if known, the branch of the
		// finding's remote resource.
		return ImmutableList.of(FindingUris.createUri(finding));
	}
}
