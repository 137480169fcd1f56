/*
 * Merges the changes of all checkouts that belong to one TargetSlot into a single upload target
 * and one set of upload items. Callers first call add for each checkout with its local revision
 * and the server commits that revision maps to. buildUploadTarget needs at least one add call and
 * picks the newest candidate commit. buildUploadItems lists each checkout's changes since its
 * revision, keeps only the selected resources and maps every file to a remote reference on the
 * slot's pre-commit branch.
 */
package com.melnevo.ide.commons.precommit.tasks;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Pre-commit upload candidates of one slot from possibly multiple checkouts.
 * <p>
 * This class merges the changes done in multiple checkouts into one set.
 */
class SlotChangeCollector {

	private final TargetSlot targetSlot;

	private final List<ResourceReference> selectedResources;

	private final IIDEProjectSettingsService projectSettingsService;

	private final IResourceResolutionService resourceResolutionService;

	private final INotificationService notificationService;

	/**
	 * Holds one revision per checkout: adding the same checkout again replaces its revision, while
	 * its candidates accumulate.
	 */
	private final Map<ICheckout, String> checkoutToLocalRevisionMap = new HashMap<>();

	/**
	 * Union of the candidates from all checkouts. Commits equal under CommitDescriptor equality
	 * are kept once.
	 */
	private final Set<CommitDescriptor> baseCommitCandidates = new HashSet<>();

	SlotChangeCollector(IServiceRegistry serviceRegistry, TargetSlot targetSlot, List<ResourceReference> selectedResources) {
		this.targetSlot = targetSlot;
		this.selectedResources = selectedResources;
		projectSettingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
		resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
	}

	/** Records the given base-commit candidates for the changes in this slot for the given checkout. */
	void add(ICheckout checkout, String localRevision, Collection<CommitDescriptor> newCandidates) {
		// Every checkout passed here is later read by buildUploadItems, so it must still be open
		// then.
		this.checkoutToLocalRevisionMap.put(checkout, localRevision);
		this.baseCommitCandidates.addAll(newCandidates);
	}

	/**
	 * Builds the set of upload items from the changes of all recorded checkouts since their recorded local revisions.
	 * While doing so, changes not contained in {@link #selectedResources} are filtered out, e.g. if the user only wants
	 * to analyze some of the changed files.
	 */
	Set<UploadItem> buildUploadItems() {
		Set<UploadItem> uploadItems = new HashSet<>();
		// A RepositoryException for one checkout is reported and skips only that checkout. The
		// others still contribute items.
		for (Map.Entry<ICheckout, String> entry : checkoutToLocalRevisionMap.entrySet()) {
			try {
				String sinceRevision = entry.getValue();
				ChangeSet changesSinceBaseCommit = entry.getKey().getChanges(sinceRevision);
				//remove all changes that will not be considered for upload or analysis
				ChangeSet changesFilteredBySelection = changesSinceBaseCommit.filter(selectedResources);
				uploadItems.addAll(toUploadItems(changesFilteredBySelection));
			} catch (RepositoryException e) {
				notificationService.reportUserFriendlyError(e.getLocalizedMessage());
			}
		}

		return uploadItems;
	}

	/**
	 * Builds the upload target for this slot. The target is determined by its {@link #targetSlot} and the
	 * {@link #determineLatestBaseCommit() latest among the base-commit candidates}.
	 */
	UploadTarget buildUploadTarget() throws FaultyValuesException {
		return new UploadTarget(targetSlot, determineLatestBaseCommit());
	}

	/**
	 * Candidates must share one remote branch. Among them the one with the greatest timestamp
	 * wins. With candidates at timestamps 100 and 200 on the same branch, the commit at 200
	 * becomes the base. With one candidate on each of two branches, a FaultyValuesException is
	 * thrown instead.
	 */
	private CommitDescriptor determineLatestBaseCommit() throws FaultyValuesException {
		if (baseCommitCandidates.isEmpty()) {
			throw new IllegalStateException("Need to call 'add' before 'determineLatestBaseCommit'!");
		}

		if (baseCommitCandidates.stream().map(CommitDescriptor::getBranchName).distinct().count() > 1) {
			throw new FaultyValuesException("Not all repositories are on the same remote branch");
		}

		// get cannot fail here because the set was checked to be non-empty above.
		return baseCommitCandidates.stream().max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();
	}

	/**
	 * Created, modified and removed files are converted separately with their change kind and
	 * merged into one set.
	 */
	private Set<UploadItem> toUploadItems(ChangeSet changes) {
		Set<UploadItem> uploads = new HashSet<>();
		uploads.addAll(toUploadItems(UploadItem.EChange.ADDED, changes.getCreatedFiles()));
		uploads.addAll(toUploadItems(UploadItem.EChange.MODIFIED, changes.getModifiedFiles()));
		uploads.addAll(toUploadItems(UploadItem.EChange.REMOVED, changes.getRemovedFiles()));
		return uploads;
	}

	private Set<UploadItem> toUploadItems(UploadItem.EChange change, Set<ResourceReference> changedFiles) {
		// Files that cannot be mapped drop out after an info notification, so the result can be
		// smaller than the change set.
		return changedFiles.stream().map(changedFile -> toUploadItem(changedFile, change)).filter(Optional::isPresent)
				.map(Optional::get).collect(Collectors.toSet());
	}

	private Optional<UploadItem> toUploadItem(ResourceReference reference, UploadItem.EChange change) {
		Optional<IIDEProject> project = resourceResolutionService.getContainingProject(reference);
		if (!project.isPresent()) {
			notificationService.info(MessageFormat.format("Resource \u2018{0}\u2019 is not contained in a project.",
					reference.toDisplayString()));
			return Optional.empty();
		}

		Optional<RemoteResourceReference> remoteResource = toRemoteResourceOnBranch(reference, project.get());
		if (!remoteResource.isPresent()) {
			notificationService.info("Could not find remote resource for " + reference.toDisplayString());
			return Optional.empty();
		}

		// Only added and modified files are measured. Removed files keep size 0 and determineSize
		// is never called for them.
		long size = 0;
		if (change == UploadItem.EChange.ADDED || change == UploadItem.EChange.MODIFIED) {
			size = resourceResolutionService.determineSize(reference);
		}
		return Optional.of(new UploadItem(change, reference, size, remoteResource.get()));
	}

	private Optional<RemoteResourceReference> toRemoteResourceOnBranch(ResourceReference resourceReference,
			IIDEProject project) {
		// Only files physically at or below the project's root directory can be given a
		// project-relative path. Anything else is rejected.
		ResourceReference projectReference = project.getRootDirectory().toReference();
		if (!resourceReference.isAtOrBelow(projectReference)) {
			notificationService.info(MessageFormat.format(
					"Resource \u2018{0}\u2019 not physically below project; we cannot map such files.", resourceReference));
			return Optional.empty();
		}

		IDEProjectSettings settings = projectSettingsService.getSettings(project);
		// Without project settings the file is skipped and, unlike the other cases here, no
		// notification is sent.
		if (settings == null) {
			return Optional.empty();
		}

		String projectRelativePath = ResourceReferenceUtils.create(projectReference, resourceReference).toString();
		// The project-relative path selects the prefix mapping, which then turns that path into
		// the uniform path used on the server.
		PrefixMapping mapping = settings.findMelnevoPrefixMapping(projectRelativePath);
		if (mapping == null) {
			notificationService.info(String.format("Prefix mapping for %s is null", projectRelativePath));
			return Optional.empty();
		}
		UniformPath uniformPath = mapping.makeUniformPath(projectRelativePath);

		// Folders and files get different reference kinds. Both point to the slot's server,
		// Melnevo project and pre-commit branch, not to the branch of the base commit.
		if (resourceReference.isFolder()) {
			return Optional.of(RemoteResourceReference.forFolder(targetSlot.getServerId(), targetSlot.getProjectId(),
					targetSlot.getPreCommitBranch(), uniformPath));

		} else {
			return Optional.of(RemoteResourceReference.forFile(targetSlot.getServerId(), targetSlot.getProjectId(),
					targetSlot.getPreCommitBranch(), uniformPath));
		}
	}

}
