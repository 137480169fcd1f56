/*
 * Resolves a function module URI to the Melnevo path of the include that holds the module. It
 * builds the path of the group's Uxx include and asks the Melnevo connector which project file
 * that path maps to. It then downloads that file's latest source and scans its INCLUDE lines for
 * the one whose trailing comment names the module. A missing registry, server, mapping or content
 * and network or project errors are raised as ResourceMapperException, while several mappings for
 * the path trip a Preconditions check instead.
 */
package com.melnevo.ide.client.adt;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ResourceMapperException;
import com.melnevo.ide.client.ServerDetailsJobBase;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.eclipse.core.resources.IProject;

/**
 * Maps function module URIs such as
 * /sap/bc/adt/functions/groups/zengin/fmodules/zf_get_uuid/source/main to the
 * include of the function module in function group ZENGIN, i.e.
 * FUGR/ZENGIN/&lt;include&gt;.abap
 */
class AdtFugrModuleUriMapper implements IAdtUriMapper {

	private static final String NAME_GROUP = "name";
	private static final String FUGR_NAME_GROUP = "fugrname";
	private static final Pattern PATTERN = Pattern
			.compile("/sap/bc/adt/functions/groups/(?<" + FUGR_NAME_GROUP + ">.+)/fmodules/(?<" + NAME_GROUP
					+ ">.+)/source/main");
	private static final String MELNEVO_URI_TEMPLATE = "FUGR/%s/%s.abap";

	// This regex matches 'INCLUDE ZENCODE_INTERFACE.     "ABAP'. It has 3
	// capture groups:
	// 1. The include identifier in Melnevo, e.g., /ASDF/ZENCODE_INTERFACE (with
	// leading '/').
	// 2. The part of the include identifier after its first character.
	// 3. The text of the trailing comment, e.g., ABAP.
	private static final Pattern INCLUDE_WITH_COMMENT_PATTERN = Pattern
			.compile("(?m)^\\s*INCLUDE\\s+([/a-zA-Z0-9_#$@!?äüöÄÜÖ*%]" +
			"([/a-zA-Z0-9_#$@!?äüöÄÜÖ*%|-]*[/a-zA-Z0-9_#$@!?äüöÄÜÖ*%|])?)\\s*" +
			".\\s+\"(.*)");

	@Override
	public Optional<String> map(String adtUri, IProject project) throws ResourceMapperException {
		Matcher matcher = PATTERN.matcher(adtUri);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		// The group name is transliterated, but the module name is only upper-cased, because it is
		// compared with comment text in the Uxx include rather than used as a file name.
		return Optional.of(getMappingForFunctionModules(adtUri,
				AdtUriMappingUtils.convertFileNameToAbapName(matcher.group(FUGR_NAME_GROUP)),
				matcher.group(NAME_GROUP).toUpperCase(), project));
	}

	/**
	 * Gets the Uxx include to the Function Module from Melnevo
	 */
	private String getMappingForFunctionModules(String adtUri, String functionGroupName, String name, IProject project)
			throws ResourceMapperException {
		// Example: ZENGIN gives LZENGINUXX, and a namespaced !ASDF!ZENGIN keeps its namespace in
		// front, giving !ASDF!LZENGINUXX.
		String fugrUxxName = AdtUriMappingUtils.getFunctionGroupNameWithPrefix(functionGroupName, "L") + "UXX";
		// For example, FUGR/ZENGIN/LZENGINUXX.abap. This path is looked up in Melnevo to read
		// the include's content.
		String melnevoUxxName = String.format(MELNEVO_URI_TEMPLATE, functionGroupName, fugrUxxName);
		RemoteResourceReference remoteResource = createRemoteReference(project, melnevoUxxName).orElse(null);

		if (remoteResource == null) {
			throw new ResourceMapperException("No mapping found for function group " + functionGroupName);
		}

		try {
			// The server is looked up again from the reference's URL, which createMappedResource
			// took from the registry; if none is found, control falls through to the final throw.
			MelnevoConnectionDetails server = ServerDetailsJobBase
					.getServerDetails(remoteResource.getServerUrl().toString());
			if (server != null) {
				String branch = remoteResource.getBranch().orElse(null);
				// Reads the Uxx include's source at the latest commit on the reference's branch,
				// passing null when the reference has no branch.
				String fileContent = EclipseServiceRegistry.getInstance().getService(IMelnevoConnectorService.class)
						.getSourceCode(server, remoteResource.getMelnevoProject(),
								remoteResource.getCodePath().toString(), CommitDescriptor.latestOnBranch(branch));
				if (fileContent == null) {
					throw new ResourceMapperException(
							"Was not able to get the file " + remoteResource.getCodePath() + " from Melnevo.");
				}
				// The include name found in the Uxx content takes the place of the Uxx name in the
				// same FUGR/<group>/ template.
				return String.format(MELNEVO_URI_TEMPLATE, functionGroupName,
						getMelnevoIncludeName(fileContent, name));
			}
		} catch (NetworkExceptionBase | ProjectNotFoundException e) {
			throw new ResourceMapperException(
					"URI " + adtUri + " cannot be parsed as path to an ABAP element.", e);
		}
		throw new ResourceMapperException("No mapping found for function group " + functionGroupName);
	}

	/**
	 * Given the Functiongroup's Uxx include's content, looks for the parameters
	 * include, to determine the Melnevo name of that include.
	 */
	@VisibleForTesting
	String getMelnevoIncludeName(String content, String includeName) {
		// Example: the line INCLUDE LZENGINU01.   "ZF_GET_UUID yields group 1 LZENGINU01 and group
		// 3 ZF_GET_UUID, so ZF_GET_UUID maps to LZENGINU01. The '.' after the name matches any
		// single character, and the comment text runs to the end of the line.
		Matcher matcher = INCLUDE_WITH_COMMENT_PATTERN.matcher(content);
		HashMap<String, String> mapAbapNameToMelnevoName = new HashMap<>();

		while (matcher.find()) {
			// Quotes inside the comment are stripped and blanks trimmed so the key equals a bare
			// module name; when two lines carry the same comment, the later one overwrites the
			// earlier.
			String abapIncludeName = matcher.group(3).replace("\"", "").trim();
			String melnevoIncludeName = matcher.group(1).toUpperCase();

			mapAbapNameToMelnevoName.put(abapIncludeName, melnevoIncludeName);
		}

		// The found name is converted like a URL fragment, so a '/' namespace turns into '!'
		// delimiters, e.g. /ASDF/LZENGU01 becomes !ASDF!LZENGU01.
		return AdtUriMappingUtils
				.convertFileNameToAbapName(mapAbapNameToMelnevoName.getOrDefault(includeName, ""));
	}

	private static Optional<RemoteResourceReference> createRemoteReference(IProject project, String melnevoName)
			throws ResourceMapperException {
		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(project);
		if (registry == null) {
			throw new ResourceMapperException(
					"Unable to get the PrefixMappingRegistry for project " + project.getName());
		}
		MelnevoConnectionDetails server = ServerDetailsJobBase.getServerDetails(registry.getMelnevoServer());
		if (server == null) {
			throw new ResourceMapperException("Unable to get an active server for project " + project.getName());
		}

		try {
			// Asks the connector for the project files that correspond to the single Uxx path
			// within the registry's Melnevo project.
			List<String> mappings = EclipseServiceRegistry.getInstance()
					.getService(IMelnevoConnectorService.class).getProjectMappings(server,
							registry.getMelnevoProject(), "", Collections.singletonList(melnevoName));
			return Optional.of(AdtFugrModuleUriMapper.createMappedResource(mappings, melnevoName, registry));
		} catch (NetworkExceptionBase | ProjectNotFoundException e) {
			throw new ResourceMapperException("Unable to calculate project mappings for " + melnevoName, e);
		}
	}

	private static RemoteResourceReference createMappedResource(List<String> mappings, String path,
			PrefixMappingRegistry registry) throws ResourceMapperException {
		// A null or empty result means Melnevo does not know the path.
		if (mappings == null || mappings.isEmpty()) {
			throw new ResourceMapperException("No mapping found for " + path);
		}

		// checkArgument throws IllegalArgumentException rather than ResourceMapperException, so a
		// caller that catches only the latter does not handle an ambiguous path.
		Preconditions.checkArgument(mappings.size() == 1,
				"More than one valid mapping found. The ABAP resource %s is not unique in Melnevo.", path);

		// The server URL and the branch are the project's server and override branch.
		URI serverURI = URI.create(registry.getMelnevoServer());
		return RemoteResourceReference.forFile(serverURI, registry.getMelnevoProject(),
				registry.getOverrideBranch(), mappings.get(0));
	}
}
