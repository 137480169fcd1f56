/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.fileEditor.FileDocumentManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Keeps the documents of files and which of them are unsaved (the stand-in never writes files). */
public class FileDocumentManager {

	private static final FileDocumentManager INSTANCE = new FileDocumentManager();

	private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();
	private final Map<Document, VirtualFile> files = new IdentityHashMap<>();
	private final Set<Document> unsaved = ConcurrentHashMap.newKeySet();

	/** The manager. */
	public static @NotNull FileDocumentManager getInstance() {
		return INSTANCE;
	}

	/** The document of the file, loading it on first use; null for folders or unreadable files. */
	public synchronized @Nullable Document getDocument(@NotNull VirtualFile file) {
		Document document = documents.get(file);
		if (document == null && !file.isDirectory()) {
			try {
				document = new DocumentImpl(VfsUtil.loadText(file));
			} catch (IOException e) {
				return null;
			}
			documents.put(file, document);
			files.put(document, file);
		}
		return document;
	}

	/** The document of the file if loaded. */
	public @Nullable Document getCachedDocument(@NotNull VirtualFile file) {
		return documents.get(file);
	}

	/** The file of the document. */
	public synchronized @Nullable VirtualFile getFile(@NotNull Document document) {
		return files.get(document);
	}

	/** Marks a document as changed and not saved. */
	public void markUnsaved(@NotNull Document document) {
		unsaved.add(document);
	}

	/** The unsaved documents. */
	public Document @NotNull [] getUnsavedDocuments() {
		return unsaved.toArray(new Document[0]);
	}

	/** Saves one document. */
	public void saveDocument(@NotNull Document document) {
		unsaved.remove(document);
	}

	/** Saves all documents. */
	public void saveAllDocuments() {
		unsaved.clear();
	}
}
