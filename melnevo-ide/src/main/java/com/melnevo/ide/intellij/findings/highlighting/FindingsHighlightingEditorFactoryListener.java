/*
 * Attaches the findings line marker renderer to editors as they open and detaches it when they are
 * released. An editor gets a renderer only if FetchSupport accepts it, it has a project, and its
 * document maps to a file that converts to a resource reference; any other editor is ignored.
 * Every released editor is passed to tryUninstall, including editors that never got a renderer.
 */
package com.melnevo.ide.intellij.findings.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.intellij.findings.FetchSupport;
import com.melnevo.ide.intellij.model.ResourceReferences;

import java.util.Optional;

/**
 * Listens for the creation of new editors on a file and attaches the {@link FindingsLineMarkerRenderer} to
 * them.
 */
public class FindingsHighlightingEditorFactoryListener implements EditorFactoryListener, IFindingsListener {

    @Override
    public void editorCreated(EditorFactoryEvent event) {
        Editor editor = event.getEditor();
        if (!FetchSupport.isEditorSupported(editor)) {
            return;
        }

        Project project = editor.getProject();
        if (project == null) {
            return;
        }

        // An editor whose document has no backing file, or whose file yields no resource
        // reference, ends up here with null and gets no renderer.
        ResourceReference editedResource = getEditedResource(editor).orElse(null);
        if (editedResource == null) {
            return;
        }

        FindingsLineMarkerRenderer.install(editor, editedResource);
    }

    @Override
    public void editorReleased(EditorFactoryEvent event) {
        Editor editor = event.getEditor();
        FindingsLineMarkerRenderer.tryUninstall(editor);
    }

    private Optional<ResourceReference> getEditedResource(Editor editor) {
        FileDocumentManager documentManager = FileDocumentManager.getInstance();
        // The document, not the editor, is mapped to its file, so split or duplicate editors of
        // one file resolve to the same resource.
        VirtualFile editedFile = documentManager.getFile(editor.getDocument());
        return ResourceReferences.fromVirtualFile(editedFile);
    }

}
