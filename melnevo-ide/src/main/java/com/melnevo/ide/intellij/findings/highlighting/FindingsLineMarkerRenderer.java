/*
 * Paints coloured finding markers in the editor gutter for the resource open in one editor, and
 * opens a tooltip and a popup menu of finding actions when the pointer is over them. `install`
 * attaches one renderer through a highlighter spanning the whole document, and the first `paint`
 * call starts a findings fetch. Fetch results arrive through `onFindingsFetchSucceeded`, which
 * swaps the shared `currentModel` and repaints the gutter. `paint`, the hover check `canDoAction`
 * and the click handler `doAction` all read that same model. `dispose` unregisters the two
 * listeners the constructor added.
 */
package com.melnevo.ide.intellij.findings.highlighting;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Iterables.getOnlyElement;
import static com.melnevo.ide.commons.util.markdown.MarkdownUtils.renderToHtml;
import static com.melnevo.ide.commons.util.markdown.MarkdownUtils.renderToPlainText;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.ActiveGutterRenderer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.HintHint;
import com.intellij.ui.LightweightHint;
import com.intellij.ui.NewUI;
import com.intellij.ui.paint.RectanglePainter2D;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.SwingHelper;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.Colors;
import com.melnevo.ide.intellij.IntelliJIds;
import com.melnevo.ide.intellij.IntelliJVersionCompatibilityUtils;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.findings.FindingIcons;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.actionsystem.ActionSystemUtils;
import com.melnevo.ide.intellij.util.editor.EditorUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.guieffect.qual.SafeEffect;
import org.checkerframework.checker.guieffect.qual.UIType;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * {@link ActiveGutterRenderer} that paints markers in the editor gutter for lines containing at least one finding.
 */
@UIType
class FindingsLineMarkerRenderer implements ActiveGutterRenderer, Disposable, IFindingsListener,
		PropertyChangeListener {

	private static final Logger LOGGER = LogManager.getLogger(FindingsLineMarkerRenderer.class);

	/**
	 * Width in pixels of one marker stripe: 4 on the new UI, 2 otherwise.
	 */
	private static final int FINDINGS_LINE_WIDTH = NewUI.isEnabled() ? 4 : 2;
	/**
	 * Three stripe widths form the marker area: left stripe, single-finding stripe, right stripe.
	 * Example on the old UI: 3 * 2 = 6 px.
	 */
	private static final int MAX_FINDINGS_MARKER_WIDTH = 3 * FINDINGS_LINE_WIDTH;
	private static final int LAYER = 6100;
	/**
	 * Sorts by assessment in reverse natural order, then by message text, so equal assessments get
	 * a stable alphabetical order. Used for both the tooltip rows and the popup sub-menus.
	 */
	private static final Comparator<IdeFinding> DISPLAY_ORDER =
			Comparator.comparing(IdeFinding::getAssessment, Comparator.reverseOrder())
					.thenComparing(IdeFinding::getMessage);

	/**
	 * The one editor this renderer was built for; `paint`, `canDoAction` and `doAction` reject any
	 * other editor via `checkEditorConsistency`.
	 */
	private final Editor editor;
	private final ResourceReference editedResource;
	/**
	 * Holds the gutter model shown now. A fetch result replaces it whole, while a preference
	 * change alters the current instance in place. It starts as an empty model, so painting before
	 * any fetch draws nothing.
	 */
	private final AtomicReference<EditorGutterModel> currentModel = new AtomicReference<>();
	/*
	 * Flag whether paint() has been invoked before. The first paint triggers an explicit findings fetch.
	 */
	private final AtomicBoolean hasBeenPainted = new AtomicBoolean(false);
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	private final IFindingFetchStateService fetchStateService;
	private final UiPreferences uiPreferences;
	private final LightweightHint findingMarkerTooltip;
	private final EditorColorsManager editorColorsManager;
	/**
	 * Upper bound on message characters in popup entries and tooltip rows.
	 */
	private static final int TOOLTIP_CHARACTER_LIMIT = 100;

	/**
	 * Private so that the only way in is `install`, which also checks for duplicates. The listener
	 * registrations here are undone in `dispose`.
	 */
	private FindingsLineMarkerRenderer(Editor editor, ResourceReference editedResource) {
		this.editor = Objects.requireNonNull(editor);
		this.editedResource = Objects.requireNonNull(editedResource);
		currentModel.set(EditorGutterModel.empty());

		Project project = editor.getProject();
		serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		fetchStateService = serviceRegistry.getService(IFindingFetchStateService.class);
		uiPreferences = project.getService(UiPreferences.class);
		uiPreferences.addPropertyChangeListener(this);
		fetchStateService.addListener(editedResource, this);

		// One hint instance is reused for every hover. `showHint` replaces its content each time
		// rather than creating a new hint.
		findingMarkerTooltip = new LightweightHint(new JPanel(new BorderLayout()));
		editorColorsManager = EditorColorsManager.getInstance();
	}

	/**
	 * Undoes both registrations made in the constructor, so this renderer no longer gets fetch
	 * results or preference changes.
	 */
	@Override
	@SafeEffect
	public void dispose() {
		fetchStateService.removeListener(editedResource, this);
		uiPreferences.removePropertyChangeListener(this);
	}

	/**
	 * Installs this gutter renderer on the given editor.
	 * <p>
	 * Note: Editor must not contain a renderer of this type
	 */
	@SafeEffect
	public static void install(Editor editor, ResourceReference editedResource) {
		MarkupModel markupModel = editor.getMarkupModel();
		// Fails with an exception if any highlighter on the editor already carries a renderer of
		// this class, so each editor has at most one.
		checkArgument(Arrays.stream(markupModel.getAllHighlighters()).map(RangeHighlighter::getLineMarkerRenderer)
				.noneMatch(FindingsLineMarkerRenderer.class::isInstance),
				"Renderer already installed on editor: {}", editor);

		Document document = markupModel.getDocument();
		// The highlighter covers the whole document with line granularity. That lets this single
		// renderer paint markers for any line.
		RangeHighlighter highlighter = markupModel.addRangeHighlighter(
				0,
				document.getTextLength(),
				LAYER, null, HighlighterTargetArea.LINES_IN_RANGE);
		// Greedy on both ends, so text typed at the start or end of the document stays inside the
		// highlighter range.
		highlighter.setGreedyToLeft(true);
		highlighter.setGreedyToRight(true);
		highlighter.setLineMarkerRenderer(new FindingsLineMarkerRenderer(editor, editedResource));
	}

	/**
	 * Uninstalls this gutter renderer from the given editor.
	 * <p>
	 * Do nothing if renderer of this type not installed on the editor
	 */
	@SafeEffect
	public static void tryUninstall(Editor editor) {
		MarkupModel markupModel = editor.getMarkupModel();
		// Collects every renderer of this class attached to the editor's highlighters; an empty
		// list makes the method a no-op.
		List<FindingsLineMarkerRenderer> lineMarkerRenderers =
				Arrays.stream(markupModel.getAllHighlighters())
						.map(RangeHighlighter::getLineMarkerRenderer)
						.filter(FindingsLineMarkerRenderer.class::isInstance)
						.map(FindingsLineMarkerRenderer.class::cast)
						.toList();
		for (FindingsLineMarkerRenderer lineMarkerRenderer : lineMarkerRenderers) {
			// Disposing runs `dispose`, which detaches the renderer from both listener sources.
			Disposer.dispose(lineMarkerRenderer);
		}
	}

	@Override
	@SafeEffect
	public void onFindingsFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess fetchResult) {
		LOGGER.traceEntry(null, fetchResource, fetchResult);
		// Throws if the result is for a different resource than this editor shows.
		checkResourceConsistency(fetchResource);

		// Builds a fresh model from the fetched findings and applies the current pre-commit
		// preference before publishing it. The gutter repaint then picks up the new model.
		currentModel.set(EditorGutterModel.create(fetchResult.getFindings())
				.setShowOnlyPreCommitFindings(uiPreferences.isShowOnlyPreCommitFindingsInEditorGutter()));
		repaintGutter();

		LOGGER.traceExit();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Reacts to two preference names only. The first case has no `break`, so it falls through
		// into the repaint as well. Any other property is ignored.
		switch (event.getPropertyName()) {
			case "showOnlyPreCommitFindingsInEditorGutter":
				// Changes the existing model in place, without replacing it.
				currentModel.get()
						.setShowOnlyPreCommitFindings(uiPreferences.isShowOnlyPreCommitFindingsInEditorGutter());
			case "showAssessmentInEditorGutter":
				repaintGutter();
			default:
				break;
		}
	}

	@SafeEffect
	private void repaintGutter() {
		// Repaint the gutter, where the finding markers are painted.
		if (editor instanceof EditorEx editorEx) {
			editorEx.getGutterComponentEx().repaint();
		} else {
			editor.getComponent().repaint();
		}
	}

	@Override
	public void paint(@NonNull Editor editor, @NonNull Graphics graphics, @NonNull Rectangle _range) {
		// `getAndSet` returns false only on the very first call, so exactly one fetch is started,
		// whether or not pre-commit analysis is enabled.
		if (!hasBeenPainted.getAndSet(true)) {
			boolean usePreCommit = uiPreferences.isAutomaticPreCommitAnalysisEnabled();
			taskExecutor.execute(FetchFindingsTask.createFetchTask(serviceRegistry, ENotificationCause.INDIRECT,
					List.of(editedResource), usePreCommit));
		}
		checkEditorConsistency(editor);
		// Paints from the model held now, which may still be the empty initial one while the fetch
		// is running.
		paintEditorGutter(currentModel.get(), graphics);
	}

	private void paintEditorGutter(EditorGutterModel model, Graphics graphics) {
		// Walks the lines that have findings in order. A line with one finding gets one stripe; a
		// line with more gets a left and a right stripe.
		model.linesWithFindings().forEachOrdered(line -> {
			ImmutableCollection<IdeFinding> findings = model.getFindings(line);
			if (findings.size() == 1) {
				paintSingleFinding(getOnlyElement(findings), line, graphics);
			} else {
				paintMultipleFindings(findings, line, graphics);
			}
		});
	}

	/**
	 * Renders a single finding marker for the given line.
	 */
	private void paintSingleFinding(IdeFinding finding, int line, Graphics graphics) {
		if (NewUI.isEnabled()) {
			paintSingleFindingNewUI(finding, line, graphics);
			return;
		}
		int startY = EditorUtils.logicalLineToY(editor, line - 1);
		int endY = EditorUtils.logicalLineToY(editor, line);
		graphics.setColor(toColor(finding.getAssessment()));
		// The single stripe sits in the middle slot. With width 2 it covers x from offset+2 to
		// offset+4.
		graphics.fillRect(getGutterOffset(editor) + FINDINGS_LINE_WIDTH, startY, FINDINGS_LINE_WIDTH, endY - startY);
	}

	/**
	 * Renders two finding markers for the given line.
	 * <p>
	 * The lines are ordered by their assessment with red findings rendered to the left of the yellow findings, i.e.
	 * findings that merit more action is rendered first.
	 */
	private void paintMultipleFindings(ImmutableCollection<IdeFinding> findings, int line, Graphics graphics) {
		// Callers must pass at least two findings; one finding goes to `paintSingleFinding`.
		checkArgument(findings.size() > 1);
		if (NewUI.isEnabled()) {
			paintMultipleFindingsNewUI(findings, line, graphics);
			return;
		}
		int startY = EditorUtils.logicalLineToY(editor, line - 1);
		int endY = EditorUtils.logicalLineToY(editor, line);
		// Left stripe: red if any finding is red, else yellow. Right stripe: yellow if any is
		// yellow, else red. Example: {RED, RED} paints both stripes red, while {RED, YELLOW}
		// paints red left and yellow right.
		graphics.setColor(toColorMatchingAssessment(findings, EAssessment.RED, EAssessment.YELLOW));
		graphics.fillRect(getGutterOffset(editor), startY, FINDINGS_LINE_WIDTH, endY - startY);
		graphics.setColor(toColorMatchingAssessment(findings, EAssessment.YELLOW, EAssessment.RED));
		// The right stripe starts two widths in, leaving the middle slot empty. With width 2 it
		// covers x from offset+4 to offset+6.
		graphics.fillRect(getGutterOffset(editor) + 2 * FINDINGS_LINE_WIDTH, startY, FINDINGS_LINE_WIDTH, endY - startY);
	}

	private void paintSingleFindingNewUI(IdeFinding finding, int line, Graphics graphics) {
		var startY = IntelliJVersionCompatibilityUtils.getStartY(editor, line);
		var endY = IntelliJVersionCompatibilityUtils.getEndY(editor, line);
		graphics.setColor(toColor(finding.getAssessment()));
		// When the previous line's marker in this slot has the same colour, the stripe starts 5 px
		// higher so consecutive lines join into one bar.
		var continuousLine = this.isContinuousLineOfSingleFinding(finding, line);
		if (continuousLine) {
			startY -= 5;
		}
		Graphics2D g = (Graphics2D) graphics;
		// Fills a rounded rectangle whose arc equals the stripe width, at the right-hand marker
		// position.
		RectanglePainter2D.FILL.paint(
				g,
				IntelliJVersionCompatibilityUtils.getRightFindingMarkerOffsetForNewUI(editor, FINDINGS_LINE_WIDTH),
				startY,
				FINDINGS_LINE_WIDTH,
				endY - startY,
				(double) FINDINGS_LINE_WIDTH
		);
	}

	private void paintMultipleFindingsNewUI(ImmutableCollection<IdeFinding> findings, int line, Graphics graphics) {
		var startY = IntelliJVersionCompatibilityUtils.getStartY(editor, line);
		var endY = IntelliJVersionCompatibilityUtils.getEndY(editor, line);
		graphics.setColor(toColorMatchingAssessment(findings, EAssessment.RED, EAssessment.YELLOW));
		// Each stripe decides its own upward extension, because the previous line's left and right
		// colours can differ.
		var continuousLine = this.isContinuousLineOfMultipleFindings(findings, line, true);
		if (continuousLine) {
			startY -= 5;
		}
		Graphics2D g = (Graphics2D) graphics;
		RectanglePainter2D.FILL.paint(
				g,
				IntelliJVersionCompatibilityUtils.getLeftFindingMarkerOffsetForNewUI(editor),
				startY,
				FINDINGS_LINE_WIDTH,
				endY - startY,
				(double) FINDINGS_LINE_WIDTH
		);
		// Restores `startY` so the right stripe's extension is decided from the original line top
		// and not stacked on the left stripe's shift.
		if (continuousLine) {
			startY += 5;
		}
		graphics.setColor(toColorMatchingAssessment(findings, EAssessment.YELLOW, EAssessment.RED));
		continuousLine = this.isContinuousLineOfMultipleFindings(findings, line, false);
		if (continuousLine) {
			startY -= 5;
		}
		RectanglePainter2D.FILL.paint(
				g,
				IntelliJVersionCompatibilityUtils.getRightFindingMarkerOffsetForNewUI(editor, FINDINGS_LINE_WIDTH),
				startY,
				FINDINGS_LINE_WIDTH,
				endY - startY,
				(double) FINDINGS_LINE_WIDTH
		);
	}

	/**
	 * Returns the colour for `wanted` if any finding has that assessment, otherwise the colour for
	 * `complement`.
	 */
	private Color toColorMatchingAssessment(ImmutableCollection<IdeFinding> findings, EAssessment wanted,
											EAssessment complement) {
		if (findings.stream().anyMatch(IdeFinding.hasAssessment(wanted))) {
			return toColor(wanted);
		}
		return toColor(complement);
	}

	private Color toColor(EAssessment assessment) {
		EditorColorsScheme colorsScheme = editorColorsManager.getSchemeForCurrentUITheme();
		// With assessment display off, every marker uses the one unspecified-finding colour, so
		// red and yellow findings look the same.
		if (!uiPreferences.isShowAssessmentInEditorGutter()) {
			return colorsScheme.getColor(Colors.EditorGutter.UNSPECIFIED_FINDING);
		}
		// Any assessment other than RED is painted with the yellow colour.
		if (assessment == EAssessment.RED) {
			return colorsScheme.getColor(Colors.EditorGutter.RED_FINDING);
		}
		return colorsScheme.getColor(Colors.EditorGutter.YELLOW_FINDING);
	}

	/**
	 * On the new UI, the marker of the current line is extended by 5px into the previous line if the previous line has
	 * a marker of the same color, so that the markers of consecutive lines are rendered contiguously.
	 */
	private boolean isContinuousLineOfSingleFinding(IdeFinding finding, int line) {

		// If we are showing single color scheme, we only need to check if the previous line has findings or not
		if (!uiPreferences.isShowAssessmentInEditorGutter()) {
			// Any finding on the previous line puts a stripe in the right slot, which is where a
			// single finding is painted. So every non-empty previous line joins.
			return currentModel.get().getFindings(line - 1).size() >= 1;
		}

		// If we are showing multiple color scheme, we need to check if the previous line has findings of the same color
		if (currentModel.get().getFindings(line - 1).size() == 0) {
			return false;
		}

		boolean multipleFindingsOfSameColor = false, singleFindingOfSameColor = false;

		// The previous line has one finding of the same assessment, so its single stripe has the
		// same colour.
		singleFindingOfSameColor =
				currentModel.get().getFindings(line - 1).size() == 1 && ((IdeFinding) currentModel.get()
						.getFindings(line - 1).toArray()[0]).getAssessment() == finding.getAssessment();
		// A yellow finding sits in the right slot. When the previous line has several findings,
		// that slot is yellow exactly when one of them is yellow.
		if (finding.getAssessment() == EAssessment.YELLOW) {
			for (IdeFinding f : currentModel.get().getFindings(line - 1)) {
				if (f.getAssessment() == EAssessment.YELLOW) {
					multipleFindingsOfSameColor = true;
					break;
				}
			}
		} else {
			// A non-yellow finding matches the previous line's right stripe only when no finding
			// there is yellow, since that stripe then falls back to red.
			multipleFindingsOfSameColor = true;
			for (IdeFinding f : currentModel.get().getFindings(line - 1)) {
				if (f.getAssessment() == EAssessment.YELLOW) {
					multipleFindingsOfSameColor = false;
					break;
				}
			}
		}
		return singleFindingOfSameColor || multipleFindingsOfSameColor;
	}

	private boolean isContinuousLineOfMultipleFindings(ImmutableCollection<IdeFinding> findings, int line,
													   boolean left) {

		// If we are showing single color scheme, we only need to check if the previous line has findings or not
		if (!uiPreferences.isShowAssessmentInEditorGutter()) {
			// In one colour, the left slot of the previous line exists only with two or more
			// findings; the right slot exists with any finding.
			if (left) {
				return currentModel.get().getFindings(line - 1).size() > 1;
			} else {
				return currentModel.get().getFindings(line - 1).size() >= 1;
			}
		}
		// If we are showing multiple color scheme, we need to check if the previous line has a marker in this slot
		if (currentModel.get().getFindings(line - 1).size() < (left ? 2 : 1)) {
			// The previous line has no stripe in this slot: fewer than two findings for the left
			// slot, none for the right.
			return false;
		}

		// The previous line's colour is worked out with the same wanted/complement pair as this
		// stripe, so slot compares to slot.
		ImmutableCollection<IdeFinding> prevLineFindings = currentModel.get().getFindings(line - 1);
		Color currLineColor, prevLineColor;
		if (left) {
			currLineColor = toColorMatchingAssessment(findings, EAssessment.RED, EAssessment.YELLOW);
			prevLineColor = toColorMatchingAssessment(prevLineFindings, EAssessment.RED, EAssessment.YELLOW);
		} else {
			currLineColor = toColorMatchingAssessment(findings, EAssessment.YELLOW, EAssessment.RED);
			prevLineColor = toColorMatchingAssessment(prevLineFindings, EAssessment.YELLOW, EAssessment.RED);
		}
		// Compares the two `Color` references from the scheme with `==`.
		return currLineColor == prevLineColor;
	}

	@Override
	public void doAction(@NonNull Editor editor, @NonNull MouseEvent event) {
		// Clicks outside the marker stripes, or on lines without findings, fall through untouched.
		checkEditorConsistency(editor);

		ImmutableSet<IdeFinding> clickedOnFindings = getClickedOnFindings(editor, event);
		if (clickedOnFindings.isEmpty()) {
			return;
		}

		// Consumed so the click is not handled again by other gutter handling.
		event.consume();

		// Hide the tooltip explicitly so that it disappears on a click
		HintManagerImpl.getInstanceImpl().hideHints(2, true, false);

		ActionManager actionManager = ActionManager.getInstance();
		ActionGroup popupGroup = createActionGroup(clickedOnFindings, actionManager);
		// The popup opens at the click position within the component that received the click.
		ActionPopupMenu popupMenu = actionManager.createActionPopupMenu("popup@EditorGutter", popupGroup);
		popupMenu.getComponent().show(event.getComponent(), event.getX(), event.getY());
	}

	/**
	 * Creates an action group for an editor gutter marker for a line with the given findings.
	 * <p>
	 * If the line only has a single finding, a simple {@link DefaultActionGroup} is returned.
	 * <p>
	 * If the line has more than one finding, a parent {@link DefaultActionGroup} is created.
	 * In addition, a sub-{@link DefaultActionGroup} for each finding is created and set as a child of the parent group.
	 * The order of the sub-actions is chosen such that findings meriting more action are at the top.
	 */
	@VisibleForTesting
	static ActionGroup createActionGroup(ImmutableSet<IdeFinding> clickedOnFindings,
										 ActionManager actionManager) {
		// For one finding its action group is returned as is. For more, each finding becomes a
		// sub-menu of a parent group marked as a popup, sorted by `DISPLAY_ORDER`.
		if (clickedOnFindings.size() == 1) {
			// When we are handling only one finding, we can directly display the actions instead of adding another
			// level of nesting.
			return createActionGroup(getOnlyElement(clickedOnFindings), actionManager);
		}

		DefaultActionGroup popupGroup = new DefaultActionGroup(
				MessageBundles.getMessage(FindingsLineMarkerRenderer.class, "FindingsLineMarkerRenderer" +
						".findingsActionGroup.name"),
				true);
		for (IdeFinding finding : inDisplayOrder(clickedOnFindings)) {
			popupGroup.add(createActionGroup(finding, actionManager), actionManager);
		}
		return popupGroup;
	}

	/**
	 * Returns a sorted copy; the set passed in is left unchanged.
	 */
	private static ImmutableList<IdeFinding> inDisplayOrder(ImmutableSet<IdeFinding> findings) {
		return ImmutableList.sortedCopyOf(DISPLAY_ORDER, findings);
	}

	/**
	 * Starts from the group registered under the editor-findings action ID and passes this finding
	 * to `enrichActionGroup` under the `IDE_FINDING` data key. The result's text and icon then
	 * label it as this finding's entry.
	 */
	private static ActionGroup createActionGroup(IdeFinding finding, ActionManager actionManager) {
		DefaultActionGroup group = (DefaultActionGroup) actionManager
				.getAction("com.melnevo.ide.intellij.actionGroups.editorFindings");
		DefaultActionGroup enrichedGroup = ActionSystemUtils.enrichActionGroup(group, IntelliJIds.DataKeys.IDE_FINDING
				, finding);

		Presentation presentation = enrichedGroup.getTemplatePresentation();
		// The message is flattened to plain text and cut to 100 characters. The `false` flag makes
		// IntelliJ treat the text literally, with no mnemonic parsing.
		presentation.setText(trim(renderToPlainText(finding.getMessage()), TOOLTIP_CHARACTER_LIMIT), false);
		presentation.setIcon(FindingIcons.getIcon(finding));
		return enrichedGroup;
	}

	/**
	 * Cuts to `maxLength` characters and appends an ellipsis. Example: a 130-character string
	 * becomes 100 characters plus "...", 103 in all, while a string of exactly 100 is returned
	 * unchanged.
	 */
	private static String trim(String input, int maxLength) {
		if (input.length() > maxLength) {
			return input.substring(0, maxLength) + "...";
		}
		return input;
	}

	/**
	 * Called on pointer movement over the gutter. It shows or hides the tooltip, and its result
	 * tells the editor whether the position is over a marker.
	 */
	@Override
	public boolean canDoAction(@NonNull Editor editor, @NonNull MouseEvent event) {
		checkEditorConsistency(editor);

		ImmutableSet<IdeFinding> clickedOnFindings = getClickedOnFindings(editor, event);
		if (clickedOnFindings.isEmpty()) {
			findingMarkerTooltip.hide();
			return false;
		}

		var component = (JComponent) event.getComponent();
		// Anchors the hint at the right edge of the gutter component, level with the pointer. The
		// point is converted into layered-pane coordinates, as `showEditorHint` receives it.
		var point = SwingUtilities.convertPoint(component, component.getWidth(), event.getY(),
				component.getRootPane().getLayeredPane());
		showHint(clickedOnFindings, point);

		return true;
	}

	@SuppressWarnings("MagicConstant")
	private void showHint(ImmutableSet<IdeFinding> findings, Point point) {
		JComponent tooltipComponent = findingMarkerTooltip.getComponent();
		// Clears the previous content before adding the new rows, so rows from an earlier hover
		// never linger.
		tooltipComponent.removeAll();
		tooltipComponent.add(createTooltipPanel(findings));
		tooltipComponent.setBackground(HintUtil.getInformationColor());
		// A 1 px line in the hint border colour around 5 px of inner padding.
		Border border = JBUI.Borders.customLine(HintUtil.getHintBorderColor(), 1);
		Border padding = JBUI.Borders.empty(5);
		tooltipComponent.setBorder(BorderFactory.createCompoundBorder(border, padding));

		HintManagerImpl.getInstanceImpl()
				.showEditorHint(findingMarkerTooltip, editor, point,
						58,
						-1,
						false,
						new HintHint(editor, point));
	}

	@VisibleForTesting
	static JPanel createTooltipPanel(ImmutableSet<IdeFinding> findings) {
		// One column with any number of rows, 5 px apart horizontally and vertically, one row per
		// finding in display order.
		JPanel tooltipPanel = new JPanel(new GridLayout(0, 1, 5, 5));
		tooltipPanel.setOpaque(false);
		for (IdeFinding finding : inDisplayOrder(findings)) {
			tooltipPanel.add(createFindingIconAndMessage(finding));
		}
		return tooltipPanel;
	}

	/**
	 * Lays the icon and the HTML-rendered message side by side, centred vertically. The message is
	 * rendered with the 100-character limit.
	 */
	private static JPanel createFindingIconAndMessage(IdeFinding finding) {
		JLabel findingIcon = new JLabel("", FindingIcons.getIcon(finding), SwingConstants.CENTER);
		JEditorPane findingMessage =
				SwingHelper.createHtmlViewer(false, null, null, null);
		findingMessage.setText(renderToHtml(finding.getMessage(), TOOLTIP_CHARACTER_LIMIT));

		JPanel findingIconAndMessage = new JPanel();
		findingIconAndMessage.setOpaque(false);
		findingMessage.setOpaque(false);
		// `setAutoCreateGaps` makes GroupLayout insert its default gap between the icon and the
		// message.
		GroupLayout layout = new GroupLayout(findingIconAndMessage);
		findingIconAndMessage.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setHorizontalGroup(
				layout.createSequentialGroup()
						.addComponent(findingIcon)
						.addComponent(findingMessage));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(findingIcon)
						.addComponent(findingMessage));

		return findingIconAndMessage;
	}

	private ImmutableSet<IdeFinding> getClickedOnFindings(Editor editor, MouseEvent event) {
		// Maps the pointer's y to a zero-based logical line and adds one to get the model's
		// one-based line.
		int line = EditorUtils.yToLogicalLine(editor, event.getPoint().y);
		ImmutableSet<IdeFinding> findings = currentModel.get().getFindings(line + 1);
		// Findings count only if x lies inside a stripe. The stripe layout depends on whether the
		// line has one finding or several.
		if (!isInsideFindingsMarkerArea(editor, event, findings.size() > 1)) {
			return ImmutableSet.of();
		}
		return findings;
	}

	private static boolean isInsideFindingsMarkerArea(Editor editor, MouseEvent event, boolean multipleFindings) {
		if (NewUI.isEnabled()) {
			return isInsideFindingsMarkerAreaNewUI(editor, event, multipleFindings);
		}
		int gutterOffset = getGutterOffset(editor);
		// On the old UI with width 2, several findings accept x from offset to offset+6 inclusive,
		// gap included. One finding accepts only offset+2 to offset+4.
		if (multipleFindings) {
			// If there are multiple findings, then its the markers from both (!)
			// the findings marker lines to the end of the areas for finding
			// markers.
			return gutterOffset <= event.getX() && event.getX() <= gutterOffset + MAX_FINDINGS_MARKER_WIDTH;
		}
		// Otherwise, check whether we clicked the single marker line, which is the
		// second one in the gutter.
		return gutterOffset + FINDINGS_LINE_WIDTH <= event.getX() && event.getX() <= gutterOffset + 2 * FINDINGS_LINE_WIDTH;
	}

	/**
	 * On the new UI, hit testing uses the version-compatibility offsets used for painting; the
	 * right edge of both areas is the gutter offset plus the full marker width.
	 */
	private static boolean isInsideFindingsMarkerAreaNewUI(Editor editor, MouseEvent event, boolean multipleFindings) {
		int gutterOffset = getGutterOffset(editor);
		var rightFindingMarkerOffsetForNewUI =
				IntelliJVersionCompatibilityUtils.getRightFindingMarkerOffsetForNewUI(editor, FINDINGS_LINE_WIDTH);
		if (multipleFindings) {
			// If there are multiple findings, check whether we clicked the left or
			// the right marker line in the gutter.
			var leftFindingMarkerOffsetForNewUI =
					IntelliJVersionCompatibilityUtils.getLeftFindingMarkerOffsetForNewUI(editor);
			// Both ends of the range are inclusive, so a click on the stripe's outer pixel still
			// counts.
			var isOnLeftMarker = event.getX() >= leftFindingMarkerOffsetForNewUI
					&& event.getX() <= (leftFindingMarkerOffsetForNewUI + FINDINGS_LINE_WIDTH);
			var isOnRightMarker =
					event.getX() >= rightFindingMarkerOffsetForNewUI
							&& event.getX() <= gutterOffset + MAX_FINDINGS_MARKER_WIDTH;
			return isOnLeftMarker || isOnRightMarker;
		} else {
			return event.getX() >= rightFindingMarkerOffsetForNewUI && event.getX() <= gutterOffset + MAX_FINDINGS_MARKER_WIDTH;
		}

	}

	private static int getGutterOffset(Editor editor) {
		return IntelliJVersionCompatibilityUtils.getGutterOffset(editor);
	}

	private void checkEditorConsistency(Editor editorArgument) {
		checkConsistency(this.editor, editorArgument);
	}

	private void checkResourceConsistency(ResourceReference resourceArgument) {
		checkConsistency(this.editedResource, resourceArgument);
	}

	/**
	 * Compares with `equals` and throws `IllegalArgumentException` when the argument differs from
	 * the state fixed at construction.
	 */
	private static <T> void checkConsistency(T state, T argument) {
		checkArgument(state.equals(argument), "Argument inconsistent with local state: {} vs. {}", argument,
				state);
	}
}
