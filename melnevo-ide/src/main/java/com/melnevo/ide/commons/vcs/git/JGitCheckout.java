/*
 * Wraps a JGit repository found by searching upward from a path and answers questions about its
 * work tree: the current branch, the first-parent history from HEAD, and which files were added,
 * modified or removed. Change queries run up to three diffs (a given revision against HEAD, HEAD
 * against the index, the index against the work tree). Each diff becomes a ChangeSet of work-tree
 * file references, and the sets are chained with andThen. Only regular and executable files count;
 * entries of other kinds are dropped or recast as additions or deletions. The repository stays
 * open until close is called, and equality rests on the work-tree root alone.
 */
package com.melnevo.ide.commons.vcs.git;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.UriPathUtils;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

/** A Git checkout. */
public final class JGitCheckout implements ICheckout {

	private static final Logger LOGGER = LogManager.getLogger(JGitCheckout.class);

	/**
	 * Opened by open and owned by this checkout; every diff and walk reads through it, and close
	 * releases it.
	 */
	private final Repository repository;

	/**
	 * Folder URI of the work tree. Diff paths are resolved against it, and equals and hashCode
	 * compare only this value.
	 */
	private final ResourceReference checkoutRoot;

	@Override
	public ResourceReference getCheckoutRoot() {
		return checkoutRoot;
	}

	/**
	 * Opens the Git checkout searching for the Git directory starting at the given
	 * path going up the directory tree towards the root directory. Returns an empty
	 * optional if no Git directory could be found.
	 *
	 * @throws CheckoutException
	 *             if the Git repository could not be opened.
	 */
	public static Optional<JGitCheckout> open(Path searchRoot) throws CheckoutException {
		LOGGER.traceEntry(null, searchRoot);

		try {
			// readEnvironment applies Git environment variables before findGitDir walks up from
			// searchRoot; if no Git directory is found, the builder's git dir stays null.
			FileRepositoryBuilder builder = new FileRepositoryBuilder().readEnvironment()
					.findGitDir(searchRoot.toFile());
			if (builder.getGitDir() == null) {
				return LOGGER.traceExit(Optional.empty());
			}

			return LOGGER.traceExit(Optional.of(new JGitCheckout(builder.build())));
		} catch (IOException e) {
			throw LOGGER.throwing(new CheckoutException("Failed to open Git repository", e));
		}
	}

	/** Constructor. */
	private JGitCheckout(Repository repository) {
		this.repository = Objects.requireNonNull(repository);
		// getWorkTree needs a non-bare repository, so a bare repository cannot back a checkout.
		this.checkoutRoot = ResourceReference.forFolder(repository.getWorkTree().toURI());

		// WindowCacheConfig.install reconfigures JGit's process-wide window cache, so each new
		// checkout reapplies the cache settings from its own repository config.
		configureWindowCache(repository);
	}

	/**
	 * Configures the window cache from the repository configuration, without
	 * exposing its statistics via JMX.
	 */
	private static void configureWindowCache(Repository repository) {
		WindowCacheConfig windowCacheConfig = new WindowCacheConfig().fromConfig(repository.getConfig());
		windowCacheConfig.setExposeStatsViaJmx(false);
		windowCacheConfig.install();
	}

	@Override
	public Optional<String> getCheckedOutBranch() throws CheckoutException {
		LOGGER.traceEntry();

		try {
			// getBranch gives the short branch name, or the commit id when HEAD is detached.
			return LOGGER.traceExit(Optional.ofNullable(repository.getBranch()));
		} catch (IOException e) {
			throw LOGGER.throwing(new CheckoutException("Could not determine primary branch", e));
		}
	}

	@Override
	public List<RevisionDescriptor> getMostRecentRevisions(int limit) throws CheckoutException {
		LOGGER.traceEntry(null, limit);

		try {
			ObjectId head = repository.resolve(Constants.HEAD);
			// HEAD does not resolve in a repository with no commits yet, so the history is empty
			// rather than an error.
			if (head == null) {
				return LOGGER.traceExit(Collections.emptyList());
			}

			return LOGGER.traceExit(getMostRecentRevisions(head, limit));
		} catch (IOException e) {
			throw LOGGER.throwing(new CheckoutException("Could not get most recent revisions", e));
		}
	}

	/**
	 * Walks only first parents from commitId, newest first. Example: with history A <- B <- C at
	 * HEAD and limit 5, the result is C, B, A, and the walk stops at root A. A limit of zero or
	 * less returns an empty list without adding anything.
	 */
	private List<RevisionDescriptor> getMostRecentRevisions(ObjectId commitId, int limit) throws IOException {
		List<RevisionDescriptor> revisions = new ArrayList<>();
		try (RevWalk revWalk = new RevWalk(repository)) {
			RevCommit commit = revWalk.parseCommit(commitId);
			while (commit != null && revisions.size() < limit) {
				revisions.add(new RevisionDescriptor(ObjectId.toString(commit)));
				// A root commit has no parent to follow, so the walk ends here even when the limit
				// is not reached.
				if (commit.getParentCount() == 0) {
					break;
				}
				commit = revWalk.parseCommit(commit.getParent(0).getId());
			}

			revWalk.dispose();
		}
		return revisions;
	}

	@Override
	public ChangeSet getUncommittedChanges() throws CheckoutException {
		LOGGER.traceEntry();
		// Staged changes come first and unstaged changes second; they are combined by andThen in
		// that order.
		ChangeSet changesFromIndex = getChangesFromIndex();
		ChangeSet changesFromWorkingDirectory = getChangesFromWorkingDirectory();
		ChangeSet changesFromStatus = changesFromIndex.andThen(changesFromWorkingDirectory);
		return LOGGER.traceExit(changesFromStatus);
	}

	@Override
	public ChangeSet getChanges(RevisionDescriptor sinceRevision) throws CheckoutException {
		LOGGER.traceEntry(null, sinceRevision);

		// Committed changes from sinceRevision up to HEAD come first; the uncommitted status is
		// chained after them.
		ChangeSet changesFromDiff = getChangesFromDiff(sinceRevision);
		ChangeSet changesFromIndex = getChangesFromIndex();
		ChangeSet changesFromWorkingDirectory = getChangesFromWorkingDirectory();
		ChangeSet changesFromStatus = changesFromIndex.andThen(changesFromWorkingDirectory);

		return LOGGER.traceExit(changesFromDiff.andThen(changesFromStatus));
	}

	private ChangeSet getChangesFromDiff(RevisionDescriptor parentRevision) throws CheckoutException {
		LOGGER.traceEntry(null, parentRevision);

		// An unresolvable revision name fails the precondition in getTreeIterator with
		// IllegalArgumentException, which this catch does not convert to CheckoutException.
		try (Git git = new Git(repository)) {
			//@formatter:off
			List<DiffEntry> diff = git.diff()
					.setShowNameAndStatusOnly(true)
					.setOldTree(getTreeIterator(parentRevision.getRevision()))
					.setNewTree(getTreeIterator(Constants.HEAD))
					.call();
			//@formatter:on
			return LOGGER.traceExit(getChangesFromDiffEntries(diff));
		} catch (GitAPIException | IOException e) {
			throw LOGGER.throwing(new CheckoutException("Could not get changes from diff", e));
		}
	}

	private ChangeSet getChangesFromIndex() throws CheckoutException {
		LOGGER.traceEntry();

		try (Git git = new Git(repository)) {
			// With setCached the diff compares the HEAD tree against the index, giving only staged
			// changes.
			List<DiffEntry> diff = git.diff().setCached(true).setShowNameAndStatusOnly(true).call();

			return LOGGER.traceExit(getChangesFromDiffEntries(diff));

		} catch (GitAPIException e) {
			throw LOGGER.throwing(new CheckoutException("Could not get change from index", e));
		}
	}

	private ChangeSet getChangesFromWorkingDirectory() throws CheckoutException {
		LOGGER.traceEntry();

		try (Git git = new Git(repository)) {
			// Without setCached the diff compares the index against the working directory, giving
			// only unstaged changes.
			List<DiffEntry> diff = git.diff().setShowNameAndStatusOnly(true).call();

			return LOGGER.traceExit(getChangesFromDiffEntries(diff));
		} catch (GitAPIException e) {
			throw LOGGER.throwing(new CheckoutException("Could not get change from working directory", e));
		}
	}

	/**
	 * Resolves a revision name such as HEAD or a commit id; parseTree accepts a commit id and uses
	 * that commit's tree.
	 */
	private AbstractTreeIterator getTreeIterator(final String name) throws IOException {
		final ObjectId id = repository.resolve(name);
		Preconditions.checkArgument(id != null, name);
		CanonicalTreeParser treeIterator = new CanonicalTreeParser();
		try (ObjectReader reader = repository.newObjectReader(); RevWalk revWalk = new RevWalk(repository)) {
			treeIterator.reset(reader, revWalk.parseTree(id));
		}
		return treeIterator;
	}

	/**
	 * Sorts diff entries into new, modified and removed file references; the sets drop duplicates.
	 * A rename of a.txt to b.txt puts a.txt in removed and b.txt in new, and a copy counts only
	 * its target as new.
	 */
	private ChangeSet getChangesFromDiffEntries(List<DiffEntry> diff) {
		Set<ResourceReference> newFiles = new HashSet<>();
		Set<ResourceReference> modifiedFiles = new HashSet<>();
		Set<ResourceReference> removedFiles = new HashSet<>();
		for (DiffEntry diffEntry : diff) {
			LOGGER.trace("Considering {}", diffEntry);

			// An empty result means neither side is a regular or executable file, for example a
			// symbolic link or sub-module, so the entry is skipped.
			Optional<ChangeType> changeType = determineChangeType(diffEntry);
			if (!changeType.isPresent()) {
				continue;
			}

			switch (changeType.get()) {
			case ADD:
			case COPY:
				newFiles.add(toResourceReference(diffEntry.getNewPath()));
				break;

			case MODIFY:
				modifiedFiles.add(toResourceReference(diffEntry.getNewPath()));
				break;

			case DELETE:
				removedFiles.add(toResourceReference(diffEntry.getOldPath()));
				break;

			case RENAME:
				removedFiles.add(toResourceReference(diffEntry.getOldPath()));
				newFiles.add(toResourceReference(diffEntry.getNewPath()));
				break;

			default:
				throw LOGGER.throwing(new IllegalStateException("Unknown type: " + changeType));
			}
		}
		return new ChangeSet(newFiles, modifiedFiles, removedFiles);
	}

	/**
	 * Determines the change type from a given diff entry. This adjusts the raw
	 * change type from the diff entry that doesn't take the actual file mode into
	 * consideration. This allows detecting ADD and DELETE changes between a regular
	 * file and a directory, a sub-module, or a symbolic link.
	 */
	private static Optional<ChangeType> determineChangeType(DiffEntry diff) {
		boolean wasActualFile = isActualFile(diff.getOldMode());
		boolean isActualFile = isActualFile(diff.getNewMode());
		if (wasActualFile && isActualFile) {
			return Optional.of(diff.getChangeType());
		} else if (!wasActualFile && isActualFile) {
			return Optional.of(ChangeType.ADD);
		} else if (wasActualFile) {
			return Optional.of(ChangeType.DELETE);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Compares raw mode bits against 100644 and 100755. The missing mode on the absent side of a
	 * plain add or delete matches neither, which is how those entries map to ADD and DELETE above.
	 */
	private static boolean isActualFile(FileMode mode) {
		int modeBits = mode.getBits();
		return FileMode.REGULAR_FILE.equals(modeBits) || FileMode.EXECUTABLE_FILE.equals(modeBits);
	}

	/**
	 * Diff paths are relative and use forward slashes. File.toURI gives an existing directory a
	 * trailing slash, so resolving "src/A.java" against a work tree at file:/w/ yields
	 * file:/w/src/A.java.
	 */
	private ResourceReference toResourceReference(String pathInWorkTree) {
		String uriPathInWorkTree = UriPathUtils.toRelativeUriPath(pathInWorkTree);
		return ResourceReference.forFile(repository.getWorkTree().toURI().resolve(uriPathInWorkTree));
	}

	@Override
	public void close() {
		LOGGER.traceEntry();
		// The finally block logs the trace exit even if closing the repository throws.
		try {
			repository.close();
		} finally {
			LOGGER.traceExit();
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other == null) {
			return false;
		}

		if (getClass() != other.getClass()) {
			return false;
		}

		JGitCheckout that = (JGitCheckout) other;
		// Two checkouts opened separately on the same work tree are equal even though their
		// Repository instances differ.
		return Objects.equals(checkoutRoot, that.checkoutRoot);
	}

	@Override
	public int hashCode() {
		return Objects.hash(checkoutRoot);
	}

	@Override
	public String toString() {
		// Builds the string reflectively from the fields, so it includes the repository as well as
		// the root.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
