package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Converts the {@link IdeTrackedFinding}s received from the server into {@link IdeFinding}s. */
public class IdeFindingUtils {

	private static final Logger LOGGER = LogManager.getLogger(IdeFindingUtils.class);

	private IdeFindingUtils() {
	}

	/**
	 * Converts the given findings of one file, dropping those that cannot be converted (see
	 * {@link #extractFinding(IdeTrackedFinding, String, ResourceReference, RemoteResourceReference)}). The order is
	 * kept.
	 */
	public static List<IdeFinding> extractFindings(List<IdeTrackedFinding> findingDtos, @Nullable String baseBranchName,
			ResourceReference localResource, RemoteResourceReference remoteResource) {
		List<IdeFinding> findings = new ArrayList<>(findingDtos.size());
		for (IdeTrackedFinding findingDto : findingDtos) {
			extractFinding(findingDto, baseBranchName, localResource, remoteResource).ifPresent(findings::add);
		}
		return findings;
	}

	/**
	 * Converts the given finding, or returns an empty result if it has no assessment or lies in another file than the
	 * given remote resource.
	 *
	 * @param findingDto     the finding as received from the server
	 * @param baseBranchName the branch against which the findings were requested
	 * @param localResource  the local file on which the finding is shown
	 * @param remoteResource the file on the server the finding belongs to
	 */
	public static Optional<IdeFinding> extractFinding(IdeTrackedFinding findingDto, @Nullable String baseBranchName,
			ResourceReference localResource, RemoteResourceReference remoteResource) {
		LOGGER.traceEntry(null, findingDto, baseBranchName, localResource, remoteResource);
		try {
			EAssessment assessment = findingDto.assessment;
			Preconditions.checkArgument(assessment != null, "Finding %s has no assessment", findingDto.id);
			Preconditions.checkArgument(findingDto.codePath.equals(remoteResource.getCodePath()),
					"Expected code path %s but was %s", remoteResource.getCodePath(), findingDto.codePath);

			// A finding born on a pre-commit branch has no base branch; it is flagged on the pre-commit branch.
			String baseBranch = baseBranchName;
			String findingFlaggingBranch = baseBranchName;
			if (PreCommitUtils.isPreCommitBranch(findingDto.birthCommit)) {
				baseBranch = null;
				findingFlaggingBranch = findingDto.birthCommit.getBranchName().orElse(null);
			}

			List<IdeSiblingLocation> siblingLocations = new ArrayList<>(findingDto.siblingLocations.size());
			for (IdeTrackedFinding.RawSiblingLocation sibling : findingDto.siblingLocations) {
				resolveSiblingLocation(sibling, localResource, remoteResource).ifPresent(siblingLocations::add);
			}

			IdeFinding finding = new IdeFinding(findingDto.id, assessment, findingDto.message, findingDto.groupName,
					findingDto.categoryName, findingDto.typeId, findingDto.birthCommit, baseBranch, localResource,
					remoteResource, findingDto.primaryLineRange, findingDto.secondaryLineRanges,
					findingFlaggingBranch, siblingLocations);
			return LOGGER.traceExit(Optional.of(finding));
		} catch (IllegalArgumentException e) {
			LOGGER.catching(Level.DEBUG, e);
			LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
			return LOGGER.traceExit(Optional.empty());
		}
	}

	/**
	 * Locates a sibling location locally: the local file of the finding corresponds to its remote file, so the local
	 * folder of the longest common remote prefix is found by going up as many levels locally as remotely.
	 */
	private static Optional<IdeSiblingLocation> resolveSiblingLocation(IdeTrackedFinding.RawSiblingLocation sibling,
			ResourceReference localFile, RemoteResourceReference remoteFile) {
		RemoteResourceReference siblingRemoteResource = RemoteResourceReference.forFile(remoteFile.getServerUrl(),
				remoteFile.getMelnevoProject(), remoteFile.getBranch().orElse(null), sibling.codePath());
		CodePath filePath = remoteFile.getCodePath();
		if (sibling.codePath().equals(filePath)) {
			return Optional.of(new IdeSiblingLocation(localFile, siblingRemoteResource, sibling.lineRange()));
		}

		CodePath commonPrefix = filePath.getCommonPrefix(sibling.codePath());
		long levelsUp = filePath.segments().count() - commonPrefix.segments().count();
		URI localFileUri = localFile.toUri();
		String localPath = localFileUri.getPath();
		long localDepth = localPath == null ? 0 : localPath.chars().filter(character -> character == '/').count();
		if (localFile.isFolder() || levelsUp > localDepth) {
			LOGGER.debug("Cannot locate sibling location {} relative to {}", sibling.codePath(), localFile);
			return Optional.empty();
		}

		URI localFolderUri = localFileUri.resolve(".");
		for (long level = 1; level < levelsUp; level++) {
			localFolderUri = localFolderUri.resolve("..");
		}
		ResourceReference siblingLocalResource = ResourceReferenceUtils.resolveFile(
				ResourceReference.forFolder(localFolderUri), sibling.codePath().removePrefix(commonPrefix));
		return Optional.of(new IdeSiblingLocation(siblingLocalResource, siblingRemoteResource, sibling.lineRange()));
	}
}
