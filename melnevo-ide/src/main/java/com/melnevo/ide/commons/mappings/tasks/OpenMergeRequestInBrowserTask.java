/*
 * Opens the web page of one merge request by working out which server and project its checkout
 * belongs to. computeUrlsToOpen reads the branch checked out at the root and hands root and branch
 * to the mapping service. It then passes the mapped server URL and project, together with the
 * stored id, to MappingUris.createMergeRequestUri and returns a list holding that one URI.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.browser.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.mappings.MappingUris;
import com.melnevo.ide.commons.mappings.MappingsNotifications;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.exceptions.MappingExceptionBase;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.IdeMergeRequestId;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.Objects;

/**
 * Opens the Melnevo web page of a merge request. The server and project come from mapping the
 * checkout root, not from the merge request id.
 */
public class OpenMergeRequestInBrowserTask extends OpenInBrowserTaskBase {

	private final ResourceReference checkoutRoot;
	private final IdeMergeRequestId mergeRequestId;

	private final ICheckoutFactory checkoutFactory;

	private final IResourceMappingService mappingService;

	public OpenMergeRequestInBrowserTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			ResourceReference checkoutRoot, IdeMergeRequestId mergeRequestId) {
		super(serviceRegistry, "Opening merge request in browser", cause);
		// Both references are required up front, so a null fails here with NullPointerException
		// rather than later inside the task.
		this.checkoutRoot = Objects.requireNonNull(checkoutRoot);
		this.mergeRequestId = Objects.requireNonNull(mergeRequestId);

		// Services are looked up once per task from the registry and reused by computeUrlsToOpen.
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		mappingService = serviceRegistry.getService(IResourceMappingService.class);
	}

	@Override
	protected ImmutableList<URI> computeUrlsToOpen() {
		try {
			// When no branch is found, the reference is built with a null branch rather than
			// failing.
			String branch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, checkoutRoot).orElse(null);
			ResourceMappingResult mappingResult = mappingService.map(new VcsResourceReference(checkoutRoot, branch));
			URI mergeRequestUri = MappingUris.createMergeRequestUri(mappingResult.getServerUrl(),
					mappingResult.getMelnevoProject(), mergeRequestId);
			return ImmutableList.of(mergeRequestUri);
		} catch (MappingExceptionBase e) {
			notificationService.reportNotification(getCause(), ENotificationSeverity.ERROR,
					MappingsNotifications.fromException(e));
			return ImmutableList.of();
		}
	}

}
