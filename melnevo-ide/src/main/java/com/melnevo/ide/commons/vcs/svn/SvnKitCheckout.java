/*
 * Opens a Subversion working copy through SVNKit and reports its branch and its uncommitted
 * changes. open walks up from a path to the nearest versioned directory and reads that directory's
 * remote URL and repository root. It then uses SubversionUtils.getBranchRoot to learn how far the
 * path lies below trunk or branches/<name>, and climbs that many levels locally to fix the
 * checkout root. Each instance owns one SVNClientManager, which every query uses and close
 * releases; open disposes of the manager itself whenever it returns no checkout.
 */
package com.melnevo.ide.commons.vcs.svn;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.net.UriUtils;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/** Uses SVNKit (native Java Subversion library) to access the working copy. */
public final class SvnKitCheckout extends SubversionCheckoutBase {

	private static final Logger LOGGER = LogManager.getLogger(SvnKitCheckout.class);

	private final SVNClientManager clientManager;
	private final File checkoutRootFile;
	private final ResourceReference checkoutRoot;

	/**
	 * An SVNException is logged and turned into an empty result. The client manager passes to the
	 * returned checkout only when one is present.
	 */
	public static Optional<SvnKitCheckout> open(Path path) {
		LOGGER.traceEntry(null, new Object[] { path });
		SVNClientManager clientManager = SVNClientManager.newInstance();
		try {
			Optional<SvnKitCheckout> checkout = doOpen(clientManager, path);
			if (!checkout.isPresent()) {
				clientManager.dispose();
			}
			return LOGGER.traceExit(checkout);
		} catch (SVNException e) {
			LOGGER.catching(e);
			clientManager.dispose();
			return LOGGER.traceExit(Optional.empty());
		}
	}

	private static Optional<SvnKitCheckout> doOpen(SVNClientManager clientManager, Path path) throws SVNException {
		// Nothing above or at the path is under version control, so there is no working copy to
		// inspect.
		Path versionControlledPath = getVersionControlledPath(clientManager, path).orElse(null);
		if (versionControlledPath == null) {
			return Optional.empty();
		}
		// The node's remote URL and repository root give the repository-relative path that branch
		// detection needs, and the working copy root bounds the later climb.
		SVNInfo infoForPath = clientManager.getWCClient().doInfo(versionControlledPath.toFile(), SVNRevision.WORKING);
		Path workingCopyRoot = infoForPath.getWorkingCopyRoot().toPath();
		URI pathRemoteUri = URI.create(infoForPath.getURL().toString());
		URI repositoryRootRemoteUri = URI.create(infoForPath.getRepositoryRootURL().toString());
		return determineCheckoutRoot(workingCopyRoot, versionControlledPath, pathRemoteUri, repositoryRootRemoteUri)
				.map(checkoutRoot -> new SvnKitCheckout(clientManager, checkoutRoot));
	}

	/** Returns the most specific known ancestor directory of the given path which is under version control. */
	private static Optional<Path> getVersionControlledPath(SVNClientManager clientManager, Path path)
			throws SVNException {
		// This stops at the first entry whose kind is not UNKNOWN and climbs up to the filesystem
		// root before giving up.
		for (; path != null; path = path.getParent()) {
			// Note: a non-remote status query does not require network access.
			SVNStatus status = clientManager.getStatusClient().doStatus(path.toFile(), false);
			if (status.getKind() != SVNNodeKind.UNKNOWN) {
				return Optional.of(path);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the checkout root for the given files, ie. the parent root directory which contains the distinction
	 * between branches and trunk.
	 */
	private static Optional<Path> determineCheckoutRoot(Path workingCopyRoot, Path path, URI pathRemoteUri,
			URI repositoryRemoteUri) {
		LOGGER.traceEntry(null, new Object[] { workingCopyRoot, path, pathRemoteUri, repositoryRemoteUri });

		// This is empty when the remote path contains neither trunk nor branches/<name>, for
		// example a path under tags.
		URI branchRootUri = SubversionUtils.getBranchRoot(repositoryRemoteUri, pathRemoteUri).orElse(null);
		if (branchRootUri == null) {
			return LOGGER.traceExit(Optional.empty());
		}

		LOGGER.debug("Branch root URI: <{}>", branchRootUri);
		// This is the number of segments the path sits below the branch root. For example, if the
		// path is two segments deeper than the branch root, the loop below climbs two local
		// directories.
		int directoriesToSkip = UriUtils.getPathSegments(pathRemoteUri).size()
				- UriUtils.getPathSegments(branchRootUri).size();

		Path checkoutRoot = path;
		// Climbing stops at the working copy root. When only a subdirectory of trunk was checked
		// out, that subdirectory becomes the checkout root instead of a folder outside the working
		// copy.
		while (directoriesToSkip > 0 && !checkoutRoot.equals(workingCopyRoot)) {
			checkoutRoot = checkoutRoot.getParent();
			directoriesToSkip--;
		}

		return LOGGER.traceExit(Optional.of(checkoutRoot));
	}

	private SvnKitCheckout(SVNClientManager clientManager, Path checkoutRootPath) {
		// This throws IllegalArgumentException if the climb ended anywhere other than an existing
		// directory.
		Preconditions.checkArgument(Files.isDirectory(checkoutRootPath));
		this.clientManager = clientManager;
		this.checkoutRootFile = checkoutRootPath.toFile();
		this.checkoutRoot = ResourceReference.forFolder(checkoutRootPath.toUri());
	}

	@Override
	public Optional<String> getCheckedOutBranch() throws CheckoutException {
		LOGGER.traceEntry();
		try {
			// The URL is read afresh on each call, so the result follows the working copy's
			// current URL. The name is the last segment of the branch root: "trunk" or the branch
			// name.
			SVNInfo info = clientManager.getWCClient().doInfo(checkoutRootFile, SVNRevision.WORKING);
			URI checkoutRootRemoteUri = URI.create(info.getURL().toString());
			URI repositoryRemoteUri = URI.create(info.getRepositoryRootURL().toString());
			Optional<String> checkedOutBranch = SubversionUtils.guessBranchName(repositoryRemoteUri,
					checkoutRootRemoteUri);
			return LOGGER.traceExit(checkedOutBranch);
		} catch (SVNException e) {
			throw LOGGER.throwing(new CheckoutException("Could not determine primary branch", e));
		}
	}

	@Override
	public ChangeSet getUncommittedChanges() throws CheckoutException {
		LOGGER.traceEntry();
		try {
			ChangeSet uncommittedChanges = getChangesFromSvnStatus();
			return LOGGER.traceExit(uncommittedChanges);
		} catch (SVNException e) {
			throw LOGGER.throwing(new CheckoutException("Could not determine uncommitted changes", e));
		}
	}

	private ChangeSet getChangesFromSvnStatus() throws SVNException {
		LOGGER.traceEntry();
		// Note: a non-remote status query does not require network access.
		List<SVNStatus> statuses = new ArrayList<>();
		// Because reportAll is false, only entries with a change or unversioned entries reach the
		// handler. Because includeIgnored is false, ignored files are left out.
		clientManager.getStatusClient().doStatus(checkoutRootFile, SVNRevision.WORKING, SVNDepth.INFINITY,
				/* remote */false, /* reportAll */false, /* includeIgnored */false, /* collectParentExternals */false,
				statuses::add, null);
		return LOGGER.traceExit(getChangesFromStatuses(statuses));
	}

	private ChangeSet getChangesFromStatuses(List<SVNStatus> statuses) {
		Set<ResourceReference> createdFiles = new HashSet<>();
		Set<ResourceReference> modifiedFiles = new HashSet<>();
		Set<ResourceReference> removedFiles = new HashSet<>();
		for (SVNStatus status : statuses) {
			LOGGER.trace("Considering status {}",
					(Supplier<?>) () -> ToStringHelpers.toReflectiveStringHelper(status).toString());
			// A status about a directory, such as a new folder, adds nothing to the change set.
			if (!affectsFile(status)) {
				// The status currently impacts a directory and we decided to ignore such impact
				continue;
			}

			SVNStatusType nodeStatus = status.getNodeStatus();
			// Unversioned and scheduled-for-add files both count as created. Conflicted, replaced
			// and other statuses match no branch and are not reported.
			if (nodeStatus.equals(SVNStatusType.STATUS_UNVERSIONED) || nodeStatus.equals(SVNStatusType.STATUS_ADDED)) {
				createdFiles.add(ResourceReference.forFile(status.getFile().toURI()));
			} else if (nodeStatus.equals(SVNStatusType.STATUS_MODIFIED)) {
				modifiedFiles.add(ResourceReference.forFile(status.getFile().toURI()));
			} else if ((nodeStatus.equals(SVNStatusType.STATUS_MISSING) || nodeStatus.equals(SVNStatusType.STATUS_DELETED))
					&& status.getCommittedRevision().isValid()) {
				// This branch is reached only for missing or deleted entries whose committed
				// revision is valid. An entry with no valid committed revision is dropped rather
				// than reported as removed.
				removedFiles.add(ResourceReference.forFile(status.getFile().toURI()));
			}
		}
		return new ChangeSet(createdFiles, modifiedFiles, removedFiles);
	}

	/** Checks if the status considers a file impacted or a directory. */
	private static boolean affectsFile(SVNStatus status) {
		if (status.getKind().equals(SVNNodeKind.FILE)) {
			return true;
		}
		// The kind of an unversioned entry may not be FILE, so the local filesystem decides. A
		// missing entry no longer exists on disk, so it counts only when its kind is FILE.
		return status.getFile().isFile();
	}

	@Override
	public ChangeSet getChanges(RevisionDescriptor sinceRevision) throws CheckoutException {
		throw new UnsupportedOperationException("Not needed by Pre-Commit 3 or melnevo-cli");
	}

	@Override
	protected List<RevisionDescriptor> doReturnMostRecentRevisionDescriptor() {
		throw new UnsupportedOperationException("Not needed by Pre-Commit 3 or melnevo-cli");
	}

	@Override
	public void close() {
		// The instance must not be queried after this call, because every query goes through the
		// disposed manager.
		clientManager.dispose();
	}

	@Override
	public ResourceReference getCheckoutRoot() {
		return this.checkoutRoot;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (this.getClass() != other.getClass()) {
			return false;
		}
		SvnKitCheckout that = (SvnKitCheckout) other;
		// Equality depends only on the checkout root directory. Two instances opened on the same
		// root are equal even though each holds its own client manager.
		return Objects.equals(this.checkoutRootFile, that.checkoutRootFile);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.checkoutRootFile);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this)
				.toString();
	}
}
