/*
 * Publishes findings as annotations so that they are listed in the Problems tab. The collect and
 * doAnnotate phases carry only an empty context, because findings are not computed here: apply
 * asks the project's fetch-state service to resend the file's fetch result to a listener and
 * annotates from what it delivers. A successful fetch contributes its findings; a failed fetch
 * falls back to the findings of the previous commit. Each finding becomes a zero-length annotation
 * at the start of its jump line, with a severity from its assessment, a plain-text message and two
 * quick fixes for flagging the finding.
 */
package com.melnevo.ide.intellij.findings.problems;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.markdown.MarkdownPlainTextRenderer;
import com.melnevo.ide.intellij.IntelliJIds;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.findings.actions.FlagFindingAsFalsePositiveAction;
import com.melnevo.ide.intellij.findings.actions.FlagFindingAsToleratedAction;
import com.melnevo.ide.intellij.findings.utils.IntelliJIdeFindingsUtils;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.intention.AnActionIntentionActionAdapter;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An {@link ExternalAnnotator} that publishes Melnevo findings to the Problems tab.
 */
public class FindingsExternalAnnotator
        extends ExternalAnnotator<FindingsExternalAnnotator.AnnotationContext, FindingsExternalAnnotator.AnnotationContext> {

    /**
     * Text attributes for the findings annotations, which are placed as empty ranges at the start of the finding's
     * line.
     */
    private static final TextAttributesKey INVISIBLE_HIGHLIGHT = TextAttributesKey
            .createTextAttributesKey("MELNEVO_INVISIBLE");

    /**
     * The editor and hasErrors arguments are ignored; both variants return the same empty context.
     */
    @Override
    public AnnotationContext collectInformation(@NonNull PsiFile file, @NonNull Editor editor, boolean hasErrors) {
        return collectInformation(file);
    }

    @Override
    public AnnotationContext collectInformation(@NonNull PsiFile file) {
        // no context, just the file from which we get the findings from memory
        return new AnnotationContext();
    }

    /**
     * Passes the context through unchanged; no background work is done, because findings come from
     * the fetch-state service in apply.
     */
    @Override
    public AnnotationContext doAnnotate(AnnotationContext context) {
        return context;
    }

    @Override
    public void apply(@NonNull PsiFile file, AnnotationContext context, @NonNull AnnotationHolder holder) {
        Project project = file.getProject();
        // With the Problems-tab preference off, no annotations are added;
        // FindingsExternalAnnotatorTrigger restarts analysis when the preference changes, so this
        // check runs again.
        if (shouldSkip(project)) {
            return;
        }

        VirtualFile virtualFile = file.getVirtualFile();

        // Files that do not convert to a resource reference get no annotations.
        ResourceReference resource = ResourceReferences.fromVirtualFile(virtualFile).orElse(null);
        if (resource == null) {
            return;
        }

        IFindingFetchStateService findingFetchStateService = IntellijServiceRegistry.forProjectScope(project)
                .getService(IFindingFetchStateService.class);

        // The listener captures file and holder, so annotations are added to this run's holder
        // from whichever callback the service delivers.
        findingFetchStateService.resend(resource, new IFindingsListener() {
            @Override
            public void onFindingsFetchSucceeded(ResourceReference fetchResource,
                                                 FindingsFetchSuccess fetchResult) {
                // An empty list is skipped, which also avoids the document lookup.
                if (!fetchResult.getFindings().isEmpty()) {
                    applyFindingsAnnotations(file, fetchResult.getFindings(), holder);
                }
            }

            @Override
            public void onFindingsFetchFailed(ResourceReference fetchResource, FindingsFetchFailure fetchResult) {
                // After a failed fetch, the last known findings of the previous commit are shown
                // instead of clearing the file's problems.
                if (!fetchResult.getFindingsOfPreviousCommit().isEmpty()) {
                    applyFindingsAnnotations(file, fetchResult.getFindingsOfPreviousCommit(), holder);
                }
            }
        });
    }

    private static boolean shouldSkip(Project project) {
        boolean showFindingsInProblemsTab = project.getService(UiPreferences.class).isShowFindingsInProblemsTab();
        return !showFindingsInProblemsTab;
    }

    private static void applyFindingsAnnotations(PsiFile file, List<IdeFinding> findings,
                                                 AnnotationHolder holder) {
        // A file without a document cannot map lines to offsets, so none of the findings are
        // annotated.
        Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
        if (document == null) {
            return;
        }

        for (IdeFinding finding : findings) {
            createAnnotationForFinding(finding, document, holder);
        }
    }

    private static void createAnnotationForFinding(IdeFinding finding, Document document,
                                                   AnnotationHolder holder) {
        int jumpLine = IntelliJIdeFindingsUtils.getJumpLine(finding);
        if (jumpLine >= document.getLineCount()) {
            // Avoid indices out of bounds while editing
            jumpLine = document.getLineCount() - 1;
        }

        // The range has zero length at the line start, and with invisible attributes and
        // INFORMATION highlighting the editor shows no marking while the Problems tab still lists
        // the entry; the false-positive fix is added before the tolerated fix.
        holder.newAnnotation(toSeverity(finding.getAssessment()), renderMessage(finding))
                .range(TextRange.from(document.getLineStartOffset(jumpLine), 0))
                .textAttributes(INVISIBLE_HIGHLIGHT)
                .highlightType(ProblemHighlightType.INFORMATION)
                .withFix(createMelnevoQuickFix(new FlagFindingAsFalsePositiveAction(), finding))
                .withFix(createMelnevoQuickFix(new FlagFindingAsToleratedAction(), finding))
                .create();
    }

    /**
     * Wraps the action as an intention and supplies the finding under the IDE_FINDING data key, so
     * the action can read the finding it applies to.
     */
    private static IntentionAction createMelnevoQuickFix(AnAction action, IdeFinding finding) {
        return new AnActionIntentionActionAdapter<>(
                action,
                IntelliJIds.DataKeys.IDE_FINDING,
                finding,
                "Melnevo quick fix",
                PriorityAction.Priority.NORMAL);
    }

    /**
     * RED maps to WARNING and YELLOW to WEAK_WARNING; any other assessment throws
     * IncompatibleClassChangeError.
     */
    private static HighlightSeverity toSeverity(EAssessment assessment) {
        HighlightSeverity severity;
        switch (assessment) {
            case RED:
                severity = HighlightSeverity.WARNING;
                break;
            case YELLOW:
                severity = HighlightSeverity.WEAK_WARNING;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return severity;
    }

    /**
     * Markdown in the message is rendered to plain text and prefixed with "Melnevo: ".
     */
    private static String renderMessage(IdeFinding finding) {
        // The prefix is written first and the renderer then appends the message's plain text to
        // the same builder.
        StringBuilder plainText = new StringBuilder();
        plainText.append("Melnevo: ");
        MarkdownPlainTextRenderer messageRenderer = new MarkdownPlainTextRenderer(finding.getMessage());
        messageRenderer.render(plainText);
        return plainText.toString();
    }

    /**
     * Empty marker type used for both generic parameters, since no data passes between the
     * annotator phases.
     */
    @SuppressWarnings("EmptyClass")
    public static class AnnotationContext {
    }
}
