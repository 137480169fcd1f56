// A stand-in for the Melnevo analysis server, written for tests and demos. Not the real server.
package com.melnevo.stub.server;

import com.melnevo.stub.server.StubData.Branch;
import com.melnevo.stub.server.StubData.CheckDescription;
import com.melnevo.stub.server.StubData.Finding;
import com.melnevo.stub.server.StubData.Project;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The stand-in server's in-memory state: the {@link StubData} plus everything clients change at
 * run time (flagged findings, pre-commit branches with their uploaded files and computed findings,
 * running pre-commit jobs). Every answer is computed from this state. All public methods are
 * synchronized, so the HTTP handler threads may call them concurrently.
 */
public final class StubState {

	/** Prefix of per-user pre-commit branches. */
	public static final String PRE_COMMIT_PREFIX = "__precommit__";

	/** Infix between user and base branch in a pre-commit branch name. */
	public static final String PRE_COMMIT_INFIX = "__branch__";

	private final StubData data;
	private final List<PathMatcher> excludedMatchers;
	/** project id → branch → finding id → flag. */
	private final Map<String, Map<String, Map<String, Flag>>> flags = new HashMap<>();
	/** project id → pre-commit branch name → its uploads. */
	private final Map<String, Map<String, PreCommitBranch>> preCommitBranches = new HashMap<>();
	/** token → job. */
	private final Map<String, PreCommitJob> jobs = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	/** Creates the state from already validated data. */
	public StubState(StubData data) {
		this.data = Objects.requireNonNull(data);
		this.excludedMatchers = data.preCommit().excludedPatterns().stream()
				.map(pattern -> FileSystems.getDefault().getPathMatcher("glob:" + pattern)).toList();
	}

	/** The data the state was created from. */
	public StubData data() {
		return data;
	}

	/** A recorded flag (false positive or toleration) of a finding. */
	public record Flag(String type, String rationale, String user, long timestamp) {
	}

	/**
	 * What one branch looks like right now: its files, its findings (flagged ones included) and the
	 * flags that apply to it.
	 */
	public record BranchView(String name, Project project, Branch baseData, Set<String> files, List<Finding> findings,
			Map<String, Flag> flags) {
	}

	/** A pre-commit error detail as the client reads it. */
	public record ErrorDetail(String type, String message, String affectedUniformPath, boolean resultsInvalid) {
	}

	/** The answer to a pre-commit request or poll: pending (token set) or finished. */
	public record PreCommitAnswer(String token, List<ErrorDetail> errors, List<Finding> findings) {
	}

	/** A pre-commit branch: its base branch, the uploaded contents (null = deleted) and the computed findings per path. */
	private record PreCommitBranch(String base, Map<String, String> uploadedContents,
			Map<String, List<Finding>> findingsByPath) {
	}

	/** One pre-commit upload, answered on polls: pending while {@code remainingPolls > 0}, then finished. */
	private static final class PreCommitJob {
		final String projectId;
		final String user;
		final String branch;
		final List<ErrorDetail> errors;
		final List<Finding> findings;
		int remainingPolls;

		PreCommitJob(String projectId, String user, String branch, List<ErrorDetail> errors, List<Finding> findings,
				int remainingPolls) {
			this.projectId = projectId;
			this.user = user;
			this.branch = branch;
			this.errors = errors;
			this.findings = findings;
			this.remainingPolls = remainingPolls;
		}
	}

	/** Whether the user exists and the key is theirs. */
	public synchronized boolean authenticate(String user, String accessKey) {
		return user != null && accessKey != null && accessKey.equals(data.users().get(user));
	}

	/** The project with the given public id (id or alias). */
	public synchronized Optional<Project> findProject(String publicId) {
		return data.projects().stream().filter(project -> project.publicIds().contains(publicId)).findFirst();
	}

	/** The pre-commit branch of the user for the base branch. */
	public static String preCommitBranchName(String user, String baseBranch) {
		return PRE_COMMIT_PREFIX + user.toLowerCase(Locale.ROOT) + PRE_COMMIT_INFIX + baseBranch;
	}

	/** The live branches plus the pre-commit branches created so far, sorted. */
	public synchronized List<String> liveBranches(Project project) {
		Set<String> branches = new TreeSet<>(project.branches().keySet());
		branches.addAll(preCommitBranches.getOrDefault(project.id(), Map.of()).keySet());
		return List.copyOf(branches);
	}

	/**
	 * The view of the branch, or empty if the branch is unknown. A {@code null} branch means the
	 * default branch. A pre-commit branch shows its base branch with the uploaded files replaced by
	 * their uploaded versions (and their findings by the computed ones); the flags of the base
	 * branch apply to it as well.
	 */
	public synchronized Optional<BranchView> branchView(Project project, String branch) {
		String name = branch == null || branch.isEmpty() ? project.defaultBranch() : branch;
		Branch live = project.branches().get(name);
		if (live != null) {
			Set<String> files = new TreeSet<>(live.files());
			List<Finding> findings = new ArrayList<>();
			for (Finding finding : live.findings()) {
				findings.add(finding.bornOn(name));
				files.add(finding.path());
			}
			return Optional.of(new BranchView(name, project, live, files, findings, flagsOf(project, name)));
		}
		PreCommitBranch preCommit = preCommitBranches.getOrDefault(project.id(), Map.of()).get(name);
		if (preCommit == null) {
			return Optional.empty();
		}
		BranchView base = branchView(project, preCommit.base()).orElseThrow();
		Set<String> files = new TreeSet<>(base.files());
		List<Finding> findings = new ArrayList<>();
		for (Finding finding : base.findings()) {
			if (!preCommit.uploadedContents().containsKey(finding.path())) {
				findings.add(finding);
			}
		}
		for (Map.Entry<String, String> upload : preCommit.uploadedContents().entrySet()) {
			if (upload.getValue() == null) {
				files.remove(upload.getKey());
			} else {
				files.add(upload.getKey());
				findings.addAll(preCommit.findingsByPath().getOrDefault(upload.getKey(), List.of()));
			}
		}
		Map<String, Flag> flags = new HashMap<>(base.flags());
		flags.putAll(flagsOf(project, name));
		return Optional.of(new BranchView(name, project, base.baseData(), files, findings, flags));
	}

	private Map<String, Flag> flagsOf(Project project, String branch) {
		return flags.getOrDefault(project.id(), Map.of()).getOrDefault(branch, Map.of());
	}

	/** Result of a findings query. */
	public record FindingsPage(List<Finding> findings, int resultSize, int toleratedCount, int falsePositiveCount) {
	}

	/**
	 * The findings of the view below the path ({@code ""} = all; a file path or a folder prefix),
	 * flagged ones left out but counted, sorted by path, line and id, and cut to {@code max}.
	 */
	public synchronized FindingsPage findings(BranchView view, String path, boolean caseInsensitive, int max) {
		String wanted = StubData.normalizePath(path);
		List<Finding> matching = view.findings().stream()
				.filter(finding -> isAtOrBelow(finding.path(), wanted, caseInsensitive))
				.sorted(Comparator.comparing(Finding::path).thenComparingInt(Finding::startLine).thenComparing(Finding::id))
				.toList();
		List<Finding> active = new ArrayList<>();
		int tolerated = 0;
		int falsePositives = 0;
		for (Finding finding : matching) {
			Flag flag = view.flags().get(finding.id());
			if (flag == null) {
				active.add(finding);
			} else if ("FALSE_POSITIVE".equals(flag.type())) {
				falsePositives++;
			} else {
				tolerated++;
			}
		}
		List<Finding> page = active.size() > max ? active.subList(0, Math.max(0, max)) : active;
		return new FindingsPage(List.copyOf(page), active.size(), tolerated, falsePositives);
	}

	static boolean isAtOrBelow(String candidate, String prefix, boolean caseInsensitive) {
		if (prefix.isEmpty()) {
			return true;
		}
		String c = caseInsensitive ? candidate.toLowerCase(Locale.ROOT) : candidate;
		String p = caseInsensitive ? prefix.toLowerCase(Locale.ROOT) : prefix;
		return c.equals(p) || c.startsWith(p + "/");
	}

	/** {@code FILE}, {@code CONTAINER} or {@code UNKNOWN} for the path on the branch. */
	public synchronized String resourceType(BranchView view, String path) {
		String wanted = StubData.normalizePath(path);
		if (wanted.isEmpty()) {
			return "CONTAINER";
		}
		if (view.files().contains(wanted)) {
			return "FILE";
		}
		boolean folder = view.files().stream().anyMatch(file -> file.startsWith(wanted + "/"));
		return folder ? "CONTAINER" : "UNKNOWN";
	}

	/**
	 * Flags (operation add) or unflags (remove) the findings on the branch of the view.
	 *
	 * @return false if one of the ids is no finding of the view
	 */
	public synchronized boolean flag(BranchView view, Set<String> findingIds, boolean add, Flag flag) {
		Set<String> known = new LinkedHashSet<>();
		view.findings().forEach(finding -> known.add(finding.id()));
		if (findingIds.isEmpty() || !known.containsAll(findingIds)) {
			return false;
		}
		Map<String, Flag> branchFlags = flags.computeIfAbsent(view.project().id(), key -> new HashMap<>())
				.computeIfAbsent(view.name(), key -> new HashMap<>());
		for (String id : findingIds) {
			if (add) {
				branchFlags.put(id, flag);
			} else {
				branchFlags.remove(id);
			}
		}
		return true;
	}

	/** The check descriptions of the project for the type ids, in request order; unknown ones are left out. */
	public synchronized List<CheckDescription> checkDescriptions(Project project, List<String> typeIds) {
		Map<String, CheckDescription> known = new LinkedHashMap<>();
		PreCommitAnalyzer.CHECK_DESCRIPTIONS.forEach(description -> known.put(description.typeId(), description));
		project.checkDescriptions().forEach(description -> known.put(description.typeId(), description));
		return typeIds.stream().map(known::get).filter(Objects::nonNull).toList();
	}

	/**
	 * Handles a pre-commit upload of {@code user} against {@code branch} (the base branch, the
	 * default branch if empty, or an already prefixed pre-commit branch). Analyses the uploaded files,
	 * stores them on the user's pre-commit branch and returns a pending answer with a new token, or a
	 * finished answer with global errors if the upload is rejected.
	 */
	public synchronized PreCommitAnswer upload(Project project, String user, String branch,
			Map<String, String> uploads, boolean reset) {
		String requested = branch == null || branch.isEmpty() ? project.defaultBranch() : branch;
		String preCommitName;
		String base;
		if (requested.startsWith(PRE_COMMIT_PREFIX) && requested.contains(PRE_COMMIT_INFIX)) {
			preCommitName = requested;
			base = requested.substring(requested.indexOf(PRE_COMMIT_INFIX) + PRE_COMMIT_INFIX.length());
		} else {
			preCommitName = preCommitBranchName(user, requested);
			base = requested;
		}
		if (!project.branches().containsKey(base)) {
			return finished(new ErrorDetail("BRANCH_UNKNOWN", "The branch '" + base + "' is not known to the Melnevo server.",
					null, true));
		}
		if (uploads.size() > data.limits().fileCountLimit()) {
			return finished(new ErrorDetail("FILE_COUNT_LIMIT", "Too many files uploaded (" + uploads.size()
					+ "); the limit is " + data.limits().fileCountLimit() + ".", null, true));
		}

		Map<String, PreCommitBranch> projectBranches = preCommitBranches.computeIfAbsent(project.id(), key -> new HashMap<>());
		if (reset) {
			projectBranches.remove(preCommitName);
		}
		PreCommitBranch target = projectBranches.computeIfAbsent(preCommitName,
				key -> new PreCommitBranch(base, new TreeMap<>(), new HashMap<>()));
		BranchView baseView = branchView(project, base).orElseThrow();
		long now = System.currentTimeMillis();

		List<ErrorDetail> errors = new ArrayList<>();
		List<Finding> results = new ArrayList<>();
		for (Map.Entry<String, String> upload : new TreeMap<>(uploads).entrySet()) {
			String key = upload.getKey();
			String path = StubData.normalizePath(key);
			String content = upload.getValue();
			if (isExcluded(path)) {
				errors.add(new ErrorDetail("FILE_EXCLUDED_BY_PROJECT_CONFIGURATION",
						"Excluded by project include/exclude-path pattern.", key, false));
				continue;
			}
			if (content != null && content.getBytes(StandardCharsets.UTF_8).length > data.limits().fileSizeLimitInBytes()) {
				errors.add(new ErrorDetail("FILE_SIZE_LIMIT", "File exceeds the size limit of "
						+ data.limits().fileSizeLimitInBytes() + " bytes.", key, false));
				continue;
			}
			target.uploadedContents().put(path, content);
			if (content == null) {
				target.findingsByPath().remove(path);
				continue;
			}
			List<Finding> fileFindings = PreCommitAnalyzer.analyze(key, content, baseView.findings(), preCommitName, now);
			target.findingsByPath().put(path, fileFindings);
			results.addAll(fileFindings);
		}

		String token = newToken();
		jobs.put(token, new PreCommitJob(project.id(), user, preCommitName, List.copyOf(errors), List.copyOf(results),
				data.preCommit().pendingPolls()));
		return new PreCommitAnswer(token, null, null);
	}

	private boolean isExcluded(String path) {
		Path asPath = Path.of(path.isEmpty() ? "." : path);
		return excludedMatchers.stream().anyMatch(matcher -> matcher.matches(asPath));
	}

	private static PreCommitAnswer finished(ErrorDetail error) {
		return new PreCommitAnswer(null, List.of(error), null);
	}

	private String newToken() {
		byte[] bytes = new byte[9];
		random.nextBytes(bytes);
		return "pc-" + HexFormat.of().formatHex(bytes);
	}

	/**
	 * Polls the job: pending (same token) while it has polls left, then finished with its errors and
	 * its not flagged findings (asking again gives the finished answer again). Unknown tokens (or tokens of another project or user) give a finished answer with a
	 * {@code PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL} error.
	 */
	public synchronized PreCommitAnswer poll(Project project, String user, String token) {
		PreCommitJob job = jobs.get(token);
		if (job == null || !job.projectId.equals(project.id()) || !job.user.equals(user)) {
			return finished(new ErrorDetail("PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL", "Unknown pre-commit token",
					null, true));
		}
		if (job.remainingPolls > 0) {
			job.remainingPolls--;
			return new PreCommitAnswer(token, null, null);
		}
		// Findings flagged in the meantime (on the pre-commit branch or its base) are left out.
		Map<String, Flag> currentFlags = branchView(project, job.branch).map(BranchView::flags).orElse(Map.of());
		List<Finding> findings = job.findings.stream().filter(finding -> !currentFlags.containsKey(finding.id())).toList();
		return new PreCommitAnswer(null, job.errors, findings);
	}

	/**
	 * Drops the user's pre-commit branch for the base branch ({@code null}/empty = default branch;
	 * an already prefixed name is used as is).
	 */
	public synchronized void clearPreCommitBranch(Project project, String user, String branch) {
		String requested = branch == null || branch.isEmpty() ? project.defaultBranch() : branch;
		String name = requested.startsWith(PRE_COMMIT_PREFIX) ? requested : preCommitBranchName(user, requested);
		Map<String, PreCommitBranch> projectBranches = preCommitBranches.get(project.id());
		if (projectBranches != null) {
			projectBranches.remove(name);
		}
		Map<String, Map<String, Flag>> projectFlags = flags.get(project.id());
		if (projectFlags != null) {
			projectFlags.remove(name);
		}
	}

	/**
	 * The branch whose test data applies to the view: the view's own live branch, or the base branch
	 * of a pre-commit branch.
	 */
	public Branch testData(BranchView view) {
		return view.baseData();
	}
}
