package com.melnevo.ide.commons.mappings.tasks;

import com.melnevo.ide.commons.findings.IdeLineRange;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * This task takes a resource and a line range and maps this to a remote resource, which is opened in a browser.
 */
public class OpenResourceInBrowserTask extends OpenInBrowserTaskBase {

    /**
     * The resource to show in the browser (can be a folder or a file, but not a finding).
     */
    private final ResourceReference resource;

    /**
     * The {@link IdeLineRange} with regards to the resource.
     */
    private final IdeLineRange lineRange;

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

    public OpenResourceInBrowserTask(IServiceRegistry serviceRegistry, ResourceReference resource,
                                     IdeLineRange lineRange, boolean openOnPreCommitBranch) {
        super(serviceRegistry, "Opening resource in browser");

        this.resource = Objects.requireNonNull(resource);
        this.lineRange = Objects.requireNonNull(lineRange);
        this.openOnPreCommitBranch = openOnPreCommitBranch;
        this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
        if (openOnPreCommitBranch) {
            this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
        } else {
            this.serverManager = null;
        }
        this.mappingService = serviceRegistry.getService(IResourceMappingService.class);
    }

    /**
     * Constructor with an unspecified {@link IdeLineRange} that does not open on the pre-commit branch.
     */
    public OpenResourceInBrowserTask(IServiceRegistry serviceRegistry, ResourceReference resource) {
        this(serviceRegistry, resource, IdeLineRange.unspecified(), false);
    }

    @Override
    protected Collection<URI> createUri() {
        // Null when no branch can be determined; the mapping service may still supply a branch
        // from an override.
        String branchName = CheckoutUtils.getCheckedOutBranch(checkoutFactory, resource).orElse(null);

        ResourceMappingResult mappingResult = mappingService.map(new VcsResourceReference(resource, branchName));
        // For this single resource a mapping failure is an error, and nothing is opened.
        if (!mappingResult.isSuccessful()) {
            notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
                    Notifications.mappingProblem(resource, mappingResult.getMappingFailure()));
            return Collections.emptyList();
        }

        RemoteResourceReference remoteResource = mappingResult.getRemoteResource();
        if (this.openOnPreCommitBranch) {
            URI serverUrl = mappingResult.getServerUrl();

            // Switching to the pre-commit branch needs stored credentials for the mapped server.
            // Without them an error is shown and no URI is produced.
            AuthenticationInfo info = this.serverManager.getAuthenticationInfo(serverUrl).orElse(null);
            if (info == null) {
                notificationService.reportNotification(ENotificationCause.DIRECT, ENotificationSeverity.ERROR,
                        new ServerUrlNotFoundNotification(serverUrl));
                return Collections.emptyList();
            }

            remoteResource = PreCommitUtils.onPrecommitBranch(remoteResource, info);
        }

        // The line range is applied only here, after any switch to the pre-commit branch.
        return Collections.singleton(MappingUris.createUri(remoteResource, this.lineRange));
    }
}
