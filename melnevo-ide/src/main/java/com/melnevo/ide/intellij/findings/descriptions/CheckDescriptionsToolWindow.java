/*
 * Shows check descriptions as tabs of a tool window, with at most one tab per description id. The
 * factory passes the window to initToolWindow, which stores it, subscribes this object to the
 * window's content manager and to the project's description store, and ties disposal to the
 * window. When the store reports a loaded description, a tab with the same help id is focused if
 * one exists; otherwise a new markdown tab is added. The content listener then makes the window
 * available and focuses the new tab, and makes it unavailable again once the last tab is removed.
 * All content and window changes are deferred with invokeLater.
 */
package com.melnevo.ide.intellij.findings.descriptions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionListener;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionStoreService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.util.markdown.MarkdownUtils;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.ui.ScrollableMarkdownTextPanel;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.guieffect.qual.UIType;
import org.checkerframework.checker.nullness.qual.NonNull;

@UIType
public class CheckDescriptionsToolWindow implements ICheckDescriptionListener, ContentManagerListener, Disposable {

    /**
     * Project-scoped store looked up once in the constructor; it is both the source of load events
     * and the object this listener must unsubscribe from on dispose.
     */
    private final ICheckDescriptionStoreService checkDescriptionStoreService;

    /**
     * Assigned in initToolWindow, which is also where this object starts receiving content and
     * store events, so every listener method and dispose find it set.
     */
    private ToolWindow toolWindow;

    /**
     * Only resolves the store service; no listener is registered until initToolWindow runs, so a
     * constructed but uninitialized instance receives no events.
     */
    public CheckDescriptionsToolWindow(Project project) {
        IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
        this.checkDescriptionStoreService = serviceRegistry.getService(ICheckDescriptionStoreService.class);
    }

    /**
     * Initializes tool window properties.
     */
    protected void initToolWindow(ToolWindow toolWindow) {
        this.toolWindow = toolWindow;
        // Keeps the window open when focus moves elsewhere, so a description stays readable while
        // the user returns to the editor.
        toolWindow.setAutoHide(false);
        toolWindow.getContentManager().addContentManagerListener(this);
        checkDescriptionStoreService.addListener(this);
        // When the window's disposable is disposed, dispose runs and removes both subscriptions,
        // so the store no longer calls into a closed window.
        Disposer.register(toolWindow.getDisposable(), this);
    }

    @Override
    public void dispose() {
        toolWindow.getContentManager().removeContentManagerListener(this);
        checkDescriptionStoreService.removeListener(this);
    }

    @Override
    public void onCheckDescriptionLoaded(URI serverUri, IdeFinding finding, IdeCheckDescription description) {
        ContentManager contentManager = toolWindow.getContentManager();

        // The description id becomes the tab's help id, which serves as the key for finding a tab
        // that already shows this description.
        String helpId = deriveContentHelpId(description);
        Optional<Content> existingTabWithDescription = Arrays.stream(contentManager.getContents())
                .filter(content -> Objects.equals(content.getHelpId(), helpId))
                .findAny();
        if (existingTabWithDescription.isPresent()) {
            // No tab is added here, so contentAdded does not fire; the existing tab must be
            // selected and the window shown explicitly.
            ApplicationManager.getApplication().invokeLater(() -> openWindowAndFocusContent(existingTabWithDescription.get()));
            return;
        }

        ScrollableMarkdownTextPanel checkDescriptionPanel = new ScrollableMarkdownTextPanel(description.getDescription());

        // The tab title is the check name with its markdown rendered to plain text, since tab
        // titles cannot show markup.
        Content checkDescription = contentManager.getFactory()
                .createContent(checkDescriptionPanel, MarkdownUtils.renderToPlainText(description.getCheckName()),
                        false);
        checkDescription.setHelpId(helpId);

        // Adding the content fires contentAdded, which makes the window available and focuses this
        // tab.
        ApplicationManager.getApplication().invokeLater(() -> contentManager.addContent(checkDescription));
    }

    /**
     * Help ids come only from here, so tab lookup and tab creation always use the same key.
     */
    private static String deriveContentHelpId(IdeCheckDescription checkDescription) {
        return checkDescription.getId();
    }

    private void openWindowAndFocusContent(Content content) {
        toolWindow.getContentManager().setSelectedContent(content);
        // Selecting first and then showing brings the window up with the requested tab already in
        // front; null means no callback after showing.
        toolWindow.show(null);
    }

    @Override
    public void contentAdded(@NonNull ContentManagerEvent event) {
        // The window may have been made unavailable when its last tab closed, so availability is
        // restored before the new tab is focused.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!toolWindow.isAvailable()) {
                toolWindow.setAvailable(true, null);
            }
            openWindowAndFocusContent(event.getContent());
        });
    }

    @Override
    public void contentRemoveQuery(@NonNull ContentManagerEvent event) {
    }

    @Override
    public void contentRemoved(@NonNull ContentManagerEvent event) {
        ApplicationManager.getApplication()
                .invokeLater(() -> {
                    // Checked when the deferred task runs, not at the event, so a tab added in the
                    // meantime keeps the window available.
                    if (toolWindow.getContentManager().getContents().length == 0) {
                        toolWindow.setAvailable(false, null);
                    }
                });
    }

    @Override
    public void selectionChanged(@NonNull ContentManagerEvent event) {
    }

}
