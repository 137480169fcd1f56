/*
 * Prints a collection of findings as a single JSON array on one line of a caller-supplied stream.
 * render sorts the findings, buildFindingExportObjects maps each one to a MelnevoDevFindingExport,
 * and JsonUtils serializes the list. While mapping, each message is reduced from Markdown to plain
 * text by removeMarkdown. The nested export class fixes the JSON key of each field through
 * annotated constants.
 */
package com.melnevo.ide.cli.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUris;
import com.melnevo.ide.commons.findings.LineRange;
import com.melnevo.ide.commons.util.markdown.MarkdownUtils;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.Link;
import org.commonmark.node.Text;
import org.solmerio.engine.commons.util.JsonUtils;

/** Writes pre-commit findings as a JSON array to a print stream. */
public class TsDevPreCommitResultJsonRenderer implements IFindingsRenderer {

    /**
     * The stream comes from the caller and is only printed to, never closed here.
     */
    private final PrintStream printStream;

    public TsDevPreCommitResultJsonRenderer(PrintStream printStream) {
        this.printStream = printStream;
    }

    @Override
    public void render(Collection<Finding> findings) {
        // Sorts by file path, then by LineRange's natural ordering, then by message, so the same
        // findings print in the same order on every run. Findings tied on all three keys keep
        // their incoming relative order, because stream sorting is stable for ordered streams.
        List<Finding> ideFindings =
                findings.stream().sorted(Comparator.comparing(TsDevPreCommitResultJsonRenderer::getFindingPath)
                                .thenComparing(Finding::getPrimaryLineRange)
                                .thenComparing(Finding::getMessage))
                        .toList();

        List<MelnevoDevFindingExport> exportFindings = buildFindingExportObjects(ideFindings);
        // The whole list becomes one JSON string, and an empty collection yields an empty array.
        String json = JsonUtils.serializeToJSON(exportFindings);
        printStream.println(json);
    }

    private static Path getFindingPath(Finding f) {
        // Path.compareTo orders paths lexically, so the sort groups findings by file.
        return f.getLocalResource().toPath();
    }

    private static List<MelnevoDevFindingExport> buildFindingExportObjects(List<Finding> findings) {

        List<MelnevoDevFindingExport> exportRepresentations = new ArrayList<>();

        for (Finding finding : findings) {
            String messageWithoutMarkdown = removeMarkdown(finding.getMessage());
            // The finding URL comes from FindingUris, while the local resource URI below comes
            // from the file itself, so the two fields can differ.
            String link = FindingUris.createUri(finding).toString();
            MelnevoDevFindingExport findingExport = new MelnevoDevFindingExport(finding.getId(),
                    finding.getAssessment(), messageWithoutMarkdown, finding.getGroup(), finding.getCategory(),
                    finding.getTypeId(), finding.getPrimaryLineRange(), finding.getFindingFlaggingBranch(),
                    finding.getLocalResource().toUri().toString(), link);

            exportRepresentations.add(findingExport);
        }

        return exportRepresentations;
    }

    /**
     * Walks the Markdown tree and keeps only three kinds of node. For example, "See `foo` in
     * [docs](docs.md)" visits Text "See ", Code "foo", Text " in " and the link, and gives "See
     * foo in docs.md". Node types without an override add no text of their own.
     */
    private static String removeMarkdown(String markdownMessage) {
        StringBuilder stringBuilder = new StringBuilder();
        MarkdownUtils.visitMarkdown(markdownMessage, new AbstractVisitor() {
            @Override
            public void visit(Code code) {
                stringBuilder.append(code.getLiteral());
            }

            @Override
            public void visit(Text text) {
                stringBuilder.append(text.getLiteral());
            }

            @Override
            public void visit(Link link) {
                stringBuilder.append(link.getDestination());
            }
        });

        return stringBuilder.toString();
    }

    /**
     * Each annotated field becomes the JSON key named by its constant, in a flat object per
     * finding.
     */
    static class MelnevoDevFindingExport {
        private static final String ID_PROPERTY = "id";
        private static final String ASSESSMENT_PROPERTY = "assessment";
        private static final String MESSAGE_PROPERTY = "message";
        private static final String GROUP_PROPERTY = "group";
        private static final String CATEGORY_PROPERTY = "category";
        private static final String TYPE_ID_PROPERTY = "typeId";
        private static final String PRIMARY_LINE_RANGE_PROPERTY = "primaryLineRange";
        private static final String FINDING_FLAGGING_BRANCH = "findingFlaggingBranch";
        private static final String LOCAL_RESOURCE_PROPERTY = "localResourceUri";
        private static final String FINDING_URL = "findingURL";

        @JsonProperty(ID_PROPERTY)
        private final String id;

        @JsonProperty(ASSESSMENT_PROPERTY)
        private final EAssessment assessment;

        @JsonProperty(MESSAGE_PROPERTY)
        private final String message;

        @JsonProperty(GROUP_PROPERTY)
        private final String group;

        @JsonProperty(CATEGORY_PROPERTY)
        private final String category;

        @JsonProperty(TYPE_ID_PROPERTY)
        private final String typeId;

        @JsonProperty(PRIMARY_LINE_RANGE_PROPERTY)
        private final LineRange primaryLineRange;

        @JsonProperty(FINDING_FLAGGING_BRANCH)
        private final String findingFlaggingBranch;

        @JsonProperty(LOCAL_RESOURCE_PROPERTY)
        private final String localResourceURI;

        @JsonProperty(FINDING_URL)
        private final String findingUrl;

        /**
         * The enclosing renderer is the only caller, and its arguments are positional, so their
         * order must match the parameter list exactly.
         */
        private MelnevoDevFindingExport(String id, EAssessment assessment, String message, String group,
                String category, String typeId, LineRange primaryLineRange, String findingFlaggingBranch,
                String localResourceURI, String findingUrl) {
            this.id = id;
            this.assessment = assessment;
            this.message = message;
            this.group = group;
            this.category = category;
            this.typeId = typeId;
            this.primaryLineRange = primaryLineRange;
            this.findingFlaggingBranch = findingFlaggingBranch;
            this.localResourceURI = localResourceURI;
            this.findingUrl = findingUrl;
        }

    }
}
