/*
 * Turns each local resource into a browser URL for the remote resource it is mapped to, and
 * returns those URLs for the base task to open. Every constructor ends in the map-based one, so a
 * single resource or a list gets one shared line range per entry. computeUrlsToOpen walks the map
 * and looks up the checked-out branch for each resource. It then asks the mapping service for the
 * remote resource and builds a URI with that entry's line range. Resources that cannot be mapped
 * add no URL, so the result may be shorter than the input, or empty.
 */
package com.melnevo.ide.commons.mappings.tasks;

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
 * After finding out which {@link VcsResourceReference VcsResourceReferences} are mapped to the given
 * {@link ResourceReference ResourceReferences}, opens the corresponding resources in the browser at the respective
 * line ranges.
 */
public class OpenResourcesInBrowserTask extends OpenInBrowserTaskBase {

	/**
	 * Pairs each local resource with the line range to show. Guava's immutable map keeps insertion
	 * order, so the URLs come out in the order the resources were given.
	 */
	private final ImmutableMap<ResourceReference, IdeLineRange> resources;
	private final boolean openOnPreCommitBranch;
	private final ICheckoutFactory checkoutFactory;
	/**
	 * Fetched only when opening on the pre-commit branch. Otherwise it stays null and is passed to
	 * the mapping helper as null.
	 */
	private final IMelnevoServerManager serverManager;
	private final IResourceMappingService mappingService;

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry, ResourceReference resource,
										 boolean openOnPreCommitBranch) {
		this(serviceRegistry, resource, IdeLineRange.unspecified(), openOnPreCommitBranch);
	}

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry, ResourceReference resource,
									  IdeLineRange lineRange, boolean openOnPreCommitBranch) {
		this(serviceRegistry, List.of(resource), lineRange, openOnPreCommitBranch);
	}

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry, List<ResourceReference> resources,
									  boolean openOnPreCommitBranch) {
		this(serviceRegistry, resources, IdeLineRange.unspecified(), openOnPreCommitBranch);
	}

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry, List<ResourceReference> resources,
			IdeLineRange lineRange, boolean openOnPreCommitBranch) {
		this(serviceRegistry, withLineRange(resources, lineRange), openOnPreCommitBranch);
	}

	/**
	 * Gives every resource the same line range. Guava's collector throws IllegalArgumentException
	 * if the list holds the same resource twice.
	 */
	private static ImmutableMap<ResourceReference, IdeLineRange> withLineRange(List<ResourceReference> resources,
																			   IdeLineRange lineRange) {
		return resources.stream()
				.collect(ImmutableMap.toImmutableMap(Function.identity(), resource -> lineRange));
	}

	public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry,
									  ImmutableMap<ResourceReference, IdeLineRange> resources,
									  boolean openOnPreCommitBranch) {
		super(serviceRegistry, "Opening resources in browser");
		this.resources = Objects.requireNonNull(resources);
		this.openOnPreCommitBranch = openOnPreCommitBranch;
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		if (openOnPreCommitBranch) {
			serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		} else {
			serverManager = null;
		}
		mappingService = serviceRegistry.getService(IResourceMappingService.class);
	}

	@Override
	protected ImmutableList<URI> computeUrlsToOpen() {
		ImmutableList.Builder<URI> urlsToOpen = new ImmutableList.Builder<>();
		for (Map.Entry<ResourceReference, IdeLineRange> entry : this.resources.entrySet()) {
			ResourceReference resource = entry.getKey();
			// A resource with no checked-out branch gets a null branch, which is passed on inside
			// the VCS reference.
			String branch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource)
					.orElse(null);
			// The helper gets the inherited notification service and ERROR severity for a failed
			// mapping. An empty result becomes null here.
			ResourceMappingResult mappingResult = MappingServiceUtils
					.getMappingResultOrReport(mappingService, new VcsResourceReference(resource, branch),
							openOnPreCommitBranch, serverManager, notificationService, ENotificationCause.DIRECT,
							ENotificationSeverity.ERROR).orElse(null);
			// An unmapped resource is skipped instead of ending the loop, so the remaining
			// resources still get URLs.
			if (mappingResult == null) {
				continue;
			}
			IdeLineRange lineRange = entry.getValue();
			// The line range is applied to the remote resource's URI, not the local one. The
			// shorter constructors pass an unspecified range here.
			urlsToOpen.add(MappingUris.createUri(mappingResult.getRemoteResource(), lineRange));
		}
		return urlsToOpen.build();
	}
}
