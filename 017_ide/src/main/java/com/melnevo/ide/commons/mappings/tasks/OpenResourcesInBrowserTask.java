package com.melnevo.ide.commons.mappings.tasks;

import com.google.common.collect.ImmutableCollection;
import com.melnevo.ide.commons.findings.PreCommitUtils;
import com.melnevo.ide.commons.mappings.MappingUris;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

/**
 * This task takes local resources and maps them to remote resources which are then attempted to open in a browser.
 */
public class OpenResourcesInBrowserTask extends OpenInBrowserTaskBase {

    /**
     * The resources to map and then open in the browser.
     */
    private final ImmutableCollection<ResourceReference> resources;

    /**
     * Switch to the pre-commit branch during mapping if <code>true</code>.
     */
    private final boolean openOnPreCommitBranch;

    private final ICheckoutFactory checkoutFactory;

    /**
     * Only fetched when opening on the pre-commit branch and null otherwise, so it may only be
     * used under that flag.
     */
    private final IMelnevoServerManager serverManager;

    private final IResourceMappingService mappingService;

    public OpenResourcesInBrowserTask(IServiceRegistry serviceRegistry,
                                      ImmutableCollection<ResourceReference> resources, boolean openOnPreCommitBranch) {
        super(serviceRegistry, "Opening resources in browser");

        // Unlike the single-resource task, this value is not null-checked here.
        this.resources = resources;
        this.openOnPreCommitBranch = openOnPreCommitBranch;
        this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
        if (openOnPreCommitBranch) {
            this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
        } else {
            this.serverManager = null;
        }
        this.mappingService = serviceRegistry.getService(IResourceMappingService.class);
    }

    @Override
    protected Collection<URI> createUri() {
        Collection<URI> uris = new ArrayList<>();

        for (ResourceReference resource : this.resources) {
            String branch = CheckoutUtils.getCheckedOutBranch(this.checkoutFactory, resource).orElse(null);

            ResourceMappingResult mappingResult = this.mappingService.map(new VcsResourceReference(resource, branch));
            // A failure here is only a warning and skips this resource, so the remaining resources
            // are still opened.
            if (!mappingResult.isSuccessful()) {
                notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.WARNING,
                        Notifications.mappingProblem(resource, mappingResult.getMappingFailure()));
                continue;
            }

            RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
            if (this.openOnPreCommitBranch) {
                Optional<RemoteResourceReference> remoteResourceOnPrecommit = mapRemoteResourceToPrecommitBranch(mappingResult);
                // The missing credentials were already reported, so only this resource is skipped.
                if (remoteResourceOnPrecommit.isEmpty()) {
                    continue;
                }
                remoteResource = remoteResourceOnPrecommit.get();
            }

            // No line range here; each resource is opened as a whole.
            uris.add(MappingUris.createUri(remoteResource));
        }

        // Empty if every resource failed to map or lacked credentials.
        return uris;
    }

    /**
     * Returns empty after reporting an error when no credentials are known for the mapped server
     * URL.
     */
    private Optional<RemoteResourceReference> mapRemoteResourceToPrecommitBranch(ResourceMappingResult mappingResult) {
        URI serverUrl = mappingResult.getServerUrl();

        AuthenticationInfo info = this.serverManager.getAuthenticationInfo(serverUrl).orElse(null);
        if (info == null) {
            notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
                    new ServerUrlNotFoundNotification(serverUrl));
            return Optional.empty();
        }

        RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
        return Optional.of(PreCommitUtils.onPrecommitBranch(remoteResource, info));
    }
}
