/*
 * Turns local resources into browser URLs for their mapped remote counterparts, each optionally
 * marked with a line range. Every constructor funnels into the one that takes a map from resource
 * to line range, and the list forms give every resource the same range. computeUrlsToOpen looks up
 * each resource's checked-out branch and maps the resource through the mapping service, optionally
 * on the pre-commit branch. It builds one URI per mapped resource and skips, after reporting,
 * those that could not be mapped.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.melnevo.ide.commons.browser.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.mappings.MappingUris;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.mappings.services.MappingServiceUtils;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.services.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Opens the resources specified by {@link ResourceReference}s in the web browser. The resources can optionally be
 * marked by one {@link IdeLineRange}.
 */
public class OpenResourcesInBrowserTask extends OpenInBrowserTaskBase {
	/**
	 * Insertion-ordered map from resource to the line range to mark; the URLs come out in this
	 * order.
	 */
	private final ImmutableMap<ResourceReference, IdeLineRange> resources;
	private final boolean openOnPreCommitBranch;
	private final ICheckoutFactory checkoutFactory;
	/**
	 * Fetched only when opening on the pre-commit branch; otherwise it is null and passed as such
	 * to the mapping lookup.
	 */
	private final IMelnevoServerManager serverManager;
	private final IResourceMappingService mappingService;

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			ResourceReference resource, boolean openOnPreCommitBranch) {
		// IdeLineRange.unspecified() is used when no range is to be marked.
		this(serviceRegistry, cause, resource, IdeLineRange.unspecified(), openOnPreCommitBranch);
	}

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			ResourceReference resource, IdeLineRange lineRange, boolean openOnPreCommitBranch) {
		this(serviceRegistry, cause, List.of(resource), lineRange, openOnPreCommitBranch);
	}

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			List<ResourceReference> resources, boolean openOnPreCommitBranch) {
		this(serviceRegistry, cause, resources, IdeLineRange.unspecified(), openOnPreCommitBranch);
	}

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			List<ResourceReference> resources, IdeLineRange lineRange, boolean openOnPreCommitBranch) {
		this(serviceRegistry, cause, withLineRange(resources, lineRange), openOnPreCommitBranch);
	}

	/**
	 * Pairs every resource with the same range; toImmutableMap throws IllegalArgumentException if
	 * the list holds the same resource twice, for example [a, a].
	 */
	private static ImmutableMap<ResourceReference, IdeLineRange> withLineRange(List<ResourceReference> resources,
			IdeLineRange lineRange) {
		return resources.stream().collect(
				ImmutableMap.toImmutableMap(Function.identity(), resource -> lineRange));
	}

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry, ENotificationCause cause,
			ImmutableMap<ResourceReference, IdeLineRange> resources, boolean openOnPreCommitBranch) {
		super(serviceRegistry, "Opening resources in browser", cause);
		// The map is stored as given; an empty map yields no URLs.
		this.resources = Objects.requireNonNull(resources);
		this.openOnPreCommitBranch = openOnPreCommitBranch;

		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		if (openOnPreCommitBranch) {
			this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		} else {
			this.serverManager = null;
		}
		this.mappingService = serviceRegistry.getService(IResourceMappingService.class);
	}

	@VisibleForTesting
	public ImmutableMap<ResourceReference, IdeLineRange> getResources() {
		return resources;
	}

	@VisibleForTesting
	public boolean isOpenOnPreCommitBranch() {
		return openOnPreCommitBranch;
	}

	@Override
	protected ImmutableList<URI> computeUrlsToOpen() {
		ImmutableList.Builder<URI> urlsToOpen = new ImmutableList.Builder<>();
		for (Map.Entry<ResourceReference, IdeLineRange> entry : resources.entrySet()) {
			ResourceReference resource = entry.getKey();
			// A null branch is used when no checked-out branch is known for the resource.
			String branch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource).orElse(null);

			// The pre-commit flag and server manager are passed through so the mapping can target
			// the pre-commit branch; mapping failures are reported as errors and give an empty
			// result.
			ResourceMappingResult mappingResult = MappingServiceUtils
					.getMappingResultOrReport(mappingService, new VcsResourceReference(resource, branch),
							openOnPreCommitBranch, serverManager, notificationService, getCause(),
							ENotificationSeverity.ERROR)
					.orElse(null);

			// Ignore the invalid resource, do not open it in the browser.
			if (mappingResult == null) continue;

			IdeLineRange lineRange = entry.getValue();
			// MappingUris builds the URI from the remote resource and the range stored for this
			// entry.
			urlsToOpen.add(MappingUris.createUri(mappingResult.getRemoteResource(), lineRange));
		}
		// Only mapped resources appear, so the list can be shorter than the map or empty.
		return urlsToOpen.build();
	}
}
