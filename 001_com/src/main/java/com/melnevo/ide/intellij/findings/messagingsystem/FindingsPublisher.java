/*
 * Once the project has started, this class looks up the project's findings cache service and
 * registers itself as a listener on it. It then republishes every update or invalidation it
 * receives, synchronously, on the project message bus under
 * IFindingsSubscriber.NEW_FINDINGS_TOPIC, so that UI subscribers get the same arguments. Disposing
 * it unregisters the listener. Both fields are set only in runActivity.
 */
package com.melnevo.ide.intellij.findings.messagingsystem;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Listens for updates from the {@link IFindingsCacheService} and passes it on to UI elements that use the message bus
 * architecture to receive updates on findings refreshes.
 */
public class FindingsPublisher implements StartupActivity, Disposable, IFindingsListener {

    private IFindingsCacheService findingsCache;
    private Project project;

    @Override
    public void runActivity(@Nonnull Project project) {
        this.project = project;
        IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
        findingsCache = serviceRegistry.getService(IFindingsCacheService.class);
        // Registration comes after project is assigned, so callbacks triggered through the cache
        // already see a non-null project and reach the message bus.
        findingsCache.addListener(this);
    }

    @Override
    public void dispose() {
        // findingsCache is still null if runActivity never ran, and in that case there is no
        // registration to undo.
        if (findingsCache != null) {
            findingsCache.removeListener(this);
        }
    }

    @Override
    public void onUpdateFindings(ResourceReference resource, List<Finding> findings) {
        if (project != null) {
            project.getMessageBus().syncPublisher(IFindingsSubscriber.NEW_FINDINGS_TOPIC)
                    .onUpdateFindings(resource, findings);
        }
    }

    @Override
    public void onInvalidateFindings(ResourceReference resource, String branch) {
        if (project != null) {
            project.getMessageBus().syncPublisher(IFindingsSubscriber.NEW_FINDINGS_TOPIC)
                    .onInvalidateFindings(resource, branch);
        }
    }
}
