/*
 * Maps a function group include URI to FUGR/<group>/<include>.abap using a fixed regex and no
 * server access. A URI that does not match yields an empty result, so the caller can try other
 * mappers.
 */
package com.melnevo.ide.client.adt;

import com.melnevo.ide.client.ResourceMapperException;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/**
 * Maps function group include URIs such as
 * /sap/bc/adt/functions/groups/zengin/includes/lzenginuxx/source/main to
 * FUGR/ZENGIN/LZENGINUXX.abap
 */
class AdtFugrIncludeUriMapper implements IAdtUriMapper {

	private static final String NAME_GROUP = "name";
	private static final String FUGR_NAME_GROUP = "fugrname";
	private static final Pattern PATTERN = Pattern
			.compile("/sap/bc/adt/functions/groups/(?<" + FUGR_NAME_GROUP + ">.+)/includes/(?<" + NAME_GROUP
					+ ">.+)/source/main");
	private static final String MELNEVO_URI_TEMPLATE = "FUGR/%s/%s.abap";

	@Override
	public Optional<String> map(String adtUri, IProject project) throws ResourceMapperException {
		Matcher matcher = PATTERN.matcher(adtUri);
		if (!matcher.matches()) {
			return Optional.empty();
		}

		// Each captured segment is URL-decoded, transliterated and upper-cased on its own; for
		// example, a group segment %2fasdf%2fzengin becomes !ASDF!ZENGIN.
		return Optional.of(String.format(MELNEVO_URI_TEMPLATE,
				AdtUriMappingUtils.convertFileNameToAbapName(matcher.group(FUGR_NAME_GROUP)),
				AdtUriMappingUtils.convertFileNameToAbapName(matcher.group(NAME_GROUP))));
	}
}
