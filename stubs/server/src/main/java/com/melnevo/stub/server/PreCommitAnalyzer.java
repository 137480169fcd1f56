// A stand-in for the Melnevo analysis server, written for tests and demos. Not the real server.
package com.melnevo.stub.server;

import com.melnevo.stub.server.StubData.CheckDescription;
import com.melnevo.stub.server.StubData.Finding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's own tiny, deterministic analysis of uploaded pre-commit files: every line
 * containing {@code FIXME} gives a RED finding "Open task: FIXME", every line containing
 * {@code TODO} a YELLOW finding "Open task: TODO" (a line with both gives both). Nothing else is
 * checked.
 *
 * <p>
 * A computed finding that has a counterpart on the base branch (same path, type and message, each
 * base finding used once, in line order) keeps that finding's id and birth; any other one is born on
 * the pre-commit branch at upload time and gets an id that is a hash of path, type, line text and
 * occurrence, so the same upload always yields the same ids.
 * </p>
 */
public final class PreCommitAnalyzer {

	/** Type id of the FIXME rule. */
	public static final String FIXME_TYPE_ID = "stub.fixme";

	/** Type id of the TODO rule. */
	public static final String TODO_TYPE_ID = "stub.todo";

	/** Descriptions of the two rules, served by the check-description endpoint unless the data overrides them. */
	public static final List<CheckDescription> CHECK_DESCRIPTIONS = List.of(
			new CheckDescription(FIXME_TYPE_ID, "Open FIXME task",
					"A line contains the marker `FIXME`: something is known to be broken and must be fixed."),
			new CheckDescription(TODO_TYPE_ID, "Open TODO task",
					"A line contains the marker `TODO`: some work is still to be done."));

	private static final String CATEGORY = "Documentation";
	private static final String GROUP = "Open tasks";

	/** A line containing {@code marker} gives a finding of the type and assessment. */
	private record Rule(String marker, String typeId, String assessment) {
	}

	private static final List<Rule> RULES = List.of(
			new Rule("FIXME", FIXME_TYPE_ID, "RED"),
			new Rule("TODO", TODO_TYPE_ID, "YELLOW"));

	private PreCommitAnalyzer() {
	}

	/**
	 * Analyses one uploaded file.
	 *
	 * @param uniformPath     the upload key (a leading slash is dropped)
	 * @param content         the file text
	 * @param baseFindings    the findings of the base branch, to carry ids and births over
	 * @param preCommitBranch the branch new findings are born on
	 * @param now             the birth timestamp of new findings
	 */
	public static List<Finding> analyze(String uniformPath, String content, List<Finding> baseFindings,
			String preCommitBranch, long now) {
		String path = StubData.normalizePath(uniformPath);
		List<Finding> baseCandidates = new ArrayList<>(
				baseFindings.stream().filter(finding -> finding.path().equals(path)).toList());
		Set<Finding> used = new HashSet<>();
		Map<String, Integer> occurrences = new HashMap<>();
		List<Finding> results = new ArrayList<>();
		String[] lines = content.split("\r\n|\r|\n", -1);
		for (int index = 0; index < lines.length; index++) {
			String line = lines[index];
			int lineNumber = index + 1;
			for (Rule rule : RULES) {
				if (!line.contains(rule.marker())) {
					continue;
				}
				String message = "Open task: " + rule.marker();
				Finding counterpart = baseCandidates.stream()
						.filter(candidate -> !used.contains(candidate) && candidate.typeId().equals(rule.typeId())
								&& candidate.message().equals(message))
						.findFirst().orElse(null);
				if (counterpart != null) {
					used.add(counterpart);
					results.add(new Finding(counterpart.id(), path, lineNumber, lineNumber, message, rule.assessment(),
							counterpart.category(), counterpart.group(), rule.typeId(), counterpart.birthBranch(),
							counterpart.birthTimestamp()));
					continue;
				}
				String hashInput = path + "\n" + rule.typeId() + "\n" + line.strip();
				int occurrence = occurrences.merge(hashInput, 1, Integer::sum);
				String id = "PC-" + sha256(hashInput + "\n" + occurrence).substring(0, 12).toUpperCase();
				results.add(new Finding(id, path, lineNumber, lineNumber, message, rule.assessment(), CATEGORY, GROUP,
						rule.typeId(), preCommitBranch, now));
			}
		}
		return results;
	}

	private static String sha256(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is missing from the JDK", e);
		}
	}
}
