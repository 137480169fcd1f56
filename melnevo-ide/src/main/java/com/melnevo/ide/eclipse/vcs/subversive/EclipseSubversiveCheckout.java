/*
 * Wraps an Eclipse project that lives in a Subversion working copy, using Subversive, and exposes
 * the checkout root directory, the branch name, the highest local revision and the pending
 * changes. The constructor asks SVN for the project directory's info, works out the branch root
 * from the repository URLs, and walks up the local directories by the same number of levels to
 * find the checkout root. Every later query runs against that root directory, re-reading SVN info
 * or running a Subversive status operation through one shared helper that turns a failed run into
 * a CheckoutException.
 */
package com.melnevo.ide.eclipse.vcs.subversive;

import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.UriPathUtils;
import com.melnevo.ide.commons.util.net.UriUtils;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.ide.commons.vcs.svn.SubversionCheckoutBase;
import com.melnevo.ide.commons.vcs.svn.SubversionUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.svn.core.connector.SVNChangeStatus;
import org.eclipse.team.svn.core.connector.SVNEntryInfo;
import org.eclipse.team.svn.core.operation.AbstractActionOperation;
import org.eclipse.team.svn.core.operation.file.LocalStatusOperation;
import org.eclipse.team.svn.core.operation.file.RemoteStatusOperation;
import org.eclipse.team.svn.core.utility.ProgressMonitorUtility;
import org.eclipse.team.svn.core.utility.SVNUtility;

/** Integration of locally checked-out files if subversive is available. */
public class EclipseSubversiveCheckout extends SubversionCheckoutBase {

	public static final String REPOSITORY_PROVIDER_ID = "org.eclipse.team.svn.core.svnnature";

	private static final Logger LOGGER = LogManager.getLogger();

	/** The directory which was checked out. */
	private final File checkoutRootDir;

	/**
	 * Set once in the constructor from checkoutRootDir; equals and hashCode use only this value,
	 * so wrappers for different projects in the same checkout compare equal.
	 */
	private ResourceReference checkoutRoot;

	/**
	 * Create a wrapper for the given project.
	 */
	public EclipseSubversiveCheckout(IProject project) throws CheckoutException {
		LOGGER.traceEntry(null, project);

		try {
			File projectDir = new File(project.getLocationURI());
			LOGGER.debug("Project directory: {}", projectDir);

			SVNEntryInfo info = getSvnInfo(projectDir);
			// Without working-copy information the wcRoot field would not bound the upward walk,
			// so the constructor fails instead.
			if (!info.hasWcInfo) {
				throw LOGGER
						.throwing(new CheckoutException(String.format(
								"SVN info has no working-copy information for directory %s", projectDir)));
			}

			// Any of the three URL strings that cannot be parsed ends in the URISyntaxException
			// handler and is rethrown as a CheckoutException.
			URI projectUri = new URI(info.url);
			LOGGER.debug("Project URI: <{}>)", projectUri);
			File workingCopyDir = new File(info.wcRoot);
			LOGGER.debug("Working copy directory: {}", workingCopyDir);
			URI repositoryRootUri = new URI(info.reposRootUrl);
			LOGGER.debug("Repository root URI: <{}>", repositoryRootUri);

			// The walk is bounded by the working copy root, so the result is never above
			// workingCopyDir when the walk reaches it.
			this.checkoutRootDir = determineCheckoutRoot(projectDir, projectUri, workingCopyDir, repositoryRootUri);
			LOGGER.debug("Checkout directory: {})", checkoutRootDir);
			checkoutRoot = ResourceReference.forFolder(checkoutRootDir.toURI());

			LOGGER.traceExit();
		} catch (URISyntaxException e) {
			throw LOGGER.throwing(new CheckoutException(e));
		} catch (CheckoutException e) {
			throw LOGGER.throwing(e);
		}
	}

	/**
	 * Determines the local checkout root directory by walking up from the project directory, but not beyond the
	 * working copy directory.
	 */
	private static File determineCheckoutRoot(File projectDir, URI projectUri, File workingCopyDir,
			URI repositoryRootUri) {
		// determine the root folder of this checkout, i.e. /branches/main vs.
		// /branches/feature
		URI branchRootUri = SubversionUtils.getBranchRoot(repositoryRootUri, projectUri).orElse(repositoryRootUri);
		LOGGER.debug("Determined branch root URI: <{}>", branchRootUri);

		// if we are in feature/com.project.bundle (and the working copy is feature),
		// we want to return feature. So we use the number of '/'s to determine how
		// many levels we need to go up.
		int directoriesToSkip = UriUtils.getPathSegments(projectUri).size()
				- UriUtils.getPathSegments(branchRootUri).size();

		// Example: project URL path /svn/branches/feature/bundle has 4 segments and branch root
		// /svn/branches/feature has 3, so one level is skipped and /ws/feature/bundle becomes
		// /ws/feature. If getBranchRoot gives nothing, the repository root is used and more levels
		// may be skipped.
		File checkoutDir = projectDir;
		while (directoriesToSkip > 0) {
			// Stops early when the working copy root is reached before the segment difference is
			// used up.
			if (checkoutDir.equals(workingCopyDir)) {
				LOGGER.debug("Hit working copy directory: {}", workingCopyDir);
				break;
			}
			checkoutDir = checkoutDir.getParentFile();
			directoriesToSkip--;
		}
		return checkoutDir;
	}

	private static SVNEntryInfo getSvnInfo(File directory) throws CheckoutException {
		SVNEntryInfo info = SVNUtility.getSVNInfo(directory);
		// A null result from SVNUtility is turned into a checked exception so callers never see a
		// null info.
		if (info == null) {
			throw LOGGER.throwing(
					new CheckoutException(String.format("SVN info unexpectedly failed for directory %s", directory)));
		}
		return info;
	}

	@Override
	public ResourceReference getCheckoutRoot() {
		return this.checkoutRoot;
	}

	@Override
	public Optional<String> getCheckedOutBranch() throws CheckoutException {
		LOGGER.traceEntry();
		try {
			// Info is read again on each call for the checkout root rather than the project, so
			// the branch is guessed from the root's own URL.
			SVNEntryInfo info = getSvnInfo(this.checkoutRootDir);

			URI checkoutRootUri = new URI(info.url);
			LOGGER.debug("Checkout root URI: <{}>)", checkoutRootUri);
			URI repositoryRootUri = new URI(info.reposRootUrl);
			LOGGER.debug("Repository root URI: <{}>", repositoryRootUri);

			return LOGGER.traceExit(SubversionUtils.guessBranchName(repositoryRootUri, checkoutRootUri));
		} catch (URISyntaxException e) {
			throw LOGGER.throwing(new CheckoutException(e));
		} catch (CheckoutException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	protected List<RevisionDescriptor> doReturnMostRecentRevisionDescriptor() throws CheckoutException {
		LOGGER.traceEntry();

		List<RevisionDescriptor> mostRecentRevisions = new LinkedList<>();

		try {
			LocalStatusOperation operation = EclipseSubversiveCheckout
					.executeOperation(new EnhancedLocalStatusOperation(new File[] { checkoutRootDir }, true, true));
			// The most recent revision is the highest revision among all status entries found
			// under the checkout root, returned as a one-element list.
			long mostRecentRevision = Arrays.stream(operation.getStatuses()).mapToLong(status -> status.revision).max()
					.getAsLong();

			String revisionIdentifier = Long.toString(mostRecentRevision);
			mostRecentRevisions.add(new RevisionDescriptor(revisionIdentifier));

			return LOGGER.traceExit(mostRecentRevisions);
		} catch (CheckoutException e) {
			throw LOGGER.throwing(e);
		}
	}

	@Override
	public ChangeSet getUncommittedChanges() throws CheckoutException {
		throw new UnsupportedOperationException("Not needed by Legacy Pre-Commit");
	}

	@Override
	public ChangeSet getChanges(RevisionDescriptor sinceRevision) throws CheckoutException {
		LOGGER.traceEntry(null, sinceRevision);

		try {
			// Status comes from the repository side, and the sinceRevision argument is not used in
			// computing it.
			RemoteStatusOperation operation = executeOperation(new RemoteStatusOperation(new File[] { checkoutRootDir }, true));
			SVNChangeStatus[] statuses = operation.getStatuses();

			// A null status array is reported as an empty change set rather than an error.
			if (statuses == null) {
				return LOGGER.traceExit(ChangeSet.EMPTY);
			}

			Set<ResourceReference> createdFiles = new HashSet<>();
			Set<ResourceReference> modifiedFiles = new HashSet<>();
			Set<ResourceReference> removedFiles = new HashSet<>();

			for (SVNChangeStatus status : statuses) {
				LOGGER.trace("Considering {} (text status: {}, property status: {})", status.path, status.textStatus,
						status.propStatus);

				if (SubversiveStatusUtils.isIgnored(status)) {
					continue;
				}

				String path = status.path;
				// Directories and paths that no longer exist on disk are skipped, so a file only
				// lands in removedFiles if it still exists as a regular file.
				if (!Files.isRegularFile(Paths.get(path))) {
					continue;
				}

				String uriPath = UriPathUtils.toAbsoluteUriPath(path);
				ResourceReference resourceReference = ResourceReference
						.forFile(URI.create("file://" + uriPath));

				// Checks run in this order, so an unmanaged file counts as created even if other
				// flags are set, and a deleted file is never counted as modified.
				if (!SubversiveStatusUtils.isManaged(status)) {
					createdFiles.add(resourceReference);
				} else if (SubversiveStatusUtils.isDeleted(status)) {
					removedFiles.add(resourceReference);
				} else if (SubversiveStatusUtils.isReadyForCommit(status)) {
					modifiedFiles.add(resourceReference);
				}
			}

			return LOGGER.traceExit(new ChangeSet(createdFiles, modifiedFiles, removedFiles));
		} catch (CheckoutException e) {
			throw LOGGER.throwing(e);
		}
	}

	private static <T extends AbstractActionOperation> T executeOperation(T operation)
			throws CheckoutException {
		ProgressMonitorUtility.doTaskExternal(operation, null);
		// Any nonzero execution state counts as a failure; its status message and cause are moved
		// into the thrown CheckoutException.
		if (operation.getExecutionState() != 0) {
			IStatus status = operation.getStatus();
			throw new CheckoutException(status.getMessage(), status.getException());
		}
		// The same operation object is returned so callers can read its statuses after it has run.
		return operation;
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
		EclipseSubversiveCheckout that = (EclipseSubversiveCheckout) other;
		return Objects.equals(this.checkoutRoot, that.checkoutRoot);
	}

	@Override
	public int hashCode() {
		return Objects.hash(checkoutRoot);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
