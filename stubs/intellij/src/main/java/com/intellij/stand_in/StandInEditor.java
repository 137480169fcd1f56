/*
 * Part of the IntelliJ Platform stand-in, with no platform class of this name: the text editor the stand-in host
 * opens for a file (the platform's editor implementation is internal).
 */
package com.intellij.stand_in;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.openapi.editor.markup.ActiveGutterRenderer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.LineMarkerRenderer;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A main editor showing a document in a text area, with a gutter that paints the line-marker renderers of its markup
 * model and passes clicks to active ones. Its text area offers project, editor, file and PSI file as data.
 */
public final class StandInEditor implements EditorEx {

	private final Project project;
	private final VirtualFile file;
	private final Document document;
	private final JTextArea textArea;
	private final JScrollPane component;
	private final Gutter gutter = new Gutter();
	private final List<RangeHighlighter> highlighters = new CopyOnWriteArrayList<>();

	/** Creates an editor of the file's document. */
	public StandInEditor(@NotNull Project project, @NotNull VirtualFile file, @NotNull Document document) {
		this.project = project;
		this.file = file;
		this.document = document;
		this.textArea = new JTextArea(document.getCharsSequence().toString());
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		textArea.setEditable(false);
		textArea.putClientProperty(DataManager.CLIENT_PROPERTY_DATA_PROVIDER, (DataProvider) dataId -> {
			if (CommonDataKeys.PROJECT.is(dataId)) {
				return project;
			} else if (CommonDataKeys.EDITOR.is(dataId)) {
				return this;
			} else if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
				return file;
			} else if (CommonDataKeys.VIRTUAL_FILE_ARRAY.is(dataId)) {
				return new VirtualFile[] { file };
			} else if (CommonDataKeys.PSI_FILE.is(dataId)) {
				return PsiManager.getInstance(project).findFile(file);
			}
			return null;
		});
		this.component = new JScrollPane(textArea);
		component.setRowHeaderView(gutter);
	}

	/** The file shown. */
	public @NotNull VirtualFile getFile() {
		return file;
	}

	/** The text area (the component that has the focus when the user types). */
	public @NotNull JTextArea getContentComponent() {
		return textArea;
	}

	/** Shows the document's current text. */
	public void reloadText() {
		// The text area copies the document's text only here and in the constructor, so edits to
		// the document show only after this call, unlike the platform's editor, which follows its
		// document.
		textArea.setText(document.getCharsSequence().toString());
	}

	@Override
	public @NotNull Document getDocument() {
		return document;
	}

	@Override
	public @NotNull JComponent getComponent() {
		return component;
	}

	@Override
	public @NotNull EditorKind getEditorKind() {
		return EditorKind.MAIN_EDITOR;
	}

	@Override
	public @NotNull MarkupModel getMarkupModel() {
		return new MarkupModel() {
			@Override
			public @NotNull Document getDocument() {
				return document;
			}

			@Override
			public @NotNull RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer,
					@Nullable TextAttributes textAttributes, @NotNull HighlighterTargetArea targetArea) {
				// The offsets, layer, text attributes and target area are ignored here, so each
				// highlighter stands for the whole document and all renderers paint in one strip,
				// unlike the platform's markup model, which keeps each range and layer.
				Highlighter highlighter = new Highlighter();
				highlighters.add(highlighter);
				return highlighter;
			}

			@Override
			public RangeHighlighter @NotNull [] getAllHighlighters() {
				return highlighters.toArray(new RangeHighlighter[0]);
			}
		};
	}

	@Override
	public @Nullable Project getProject() {
		return project;
	}

	@Override
	public @NotNull Point logicalPositionToXY(@NotNull LogicalPosition pos) {
		return new Point(pos.column * lineHeight() / 2, pos.line * lineHeight() + textArea.getInsets().top);
	}

	@Override
	public @NotNull LogicalPosition xyToLogicalPosition(@NotNull Point p) {
		// The column is always 0 and x is ignored, unlike the platform, which derives the column
		// from the horizontal position.
		return new LogicalPosition(Math.max(0, (p.y - textArea.getInsets().top) / lineHeight()), 0);
	}

	@Override
	public @NotNull EditorGutterComponentEx getGutterComponentEx() {
		return gutter;
	}

	private int lineHeight() {
		return textArea.getFontMetrics(textArea.getFont()).getHeight();
	}

	/** The line-marker renderers of the highlighters. */
	public @NotNull List<LineMarkerRenderer> getLineMarkerRenderers() {
		return highlighters.stream().map(RangeHighlighter::getLineMarkerRenderer)
				.filter(java.util.Objects::nonNull).toList();
	}

	/** A highlighter over the whole document. */
	private static final class Highlighter implements RangeHighlighter {

		private volatile @Nullable LineMarkerRenderer renderer;

		/**
		 * Both greedy setters do nothing in this stub, unlike the platform's range markers, which
		 * store the flag.
		 */
		@Override
		public void setGreedyToLeft(boolean greedy) {
		}

		@Override
		public void setGreedyToRight(boolean greedy) {
		}

		@Override
		public void setLineMarkerRenderer(@Nullable LineMarkerRenderer renderer) {
			this.renderer = renderer;
		}

		@Override
		public @Nullable LineMarkerRenderer getLineMarkerRenderer() {
			return renderer;
		}
	}

	/** The gutter: paints the renderers in a strip right of the line numbers. */
	private final class Gutter extends EditorGutterComponentEx {

		private static final long serialVersionUID = 1L;

		private Gutter() {
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					for (LineMarkerRenderer renderer : getLineMarkerRenderers()) {
						if (renderer instanceof ActiveGutterRenderer active
								&& active.canDoAction(StandInEditor.this, e)) {
							active.doAction(StandInEditor.this, e);
						}
					}
				}
			});
		}

		@Override
		public int getLineMarkerFreePaintersAreaOffset() {
			return 24;
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(36, textArea.getPreferredSize().height);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(java.awt.Color.GRAY);
			int lineHeight = lineHeight();
			for (int line = 0; line < document.getLineCount(); line++) {
				g.drawString(String.valueOf(line + 1), 2, textArea.getInsets().top + (line + 1) * lineHeight - 3);
			}
			Rectangle clip = g.getClipBounds() == null ? new Rectangle(0, 0, getWidth(), getHeight()) : g.getClipBounds();
			for (LineMarkerRenderer renderer : getLineMarkerRenderers()) {
				renderer.paint(StandInEditor.this, g, clip);
			}
		}
	}
}
