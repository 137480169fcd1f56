/*
 * Maps an ADT URI by matching a configured regex and placing the captured, transliterated name
 * into a path template with one slot.
 */
package com.melnevo.ide.client.adt;

import com.melnevo.ide.client.ResourceMapperException;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/**
 * Maps ADT URIs such as /sap/bc/adt/oo/classes/zcl_rh_abc to
 * CLAS/ZCL_RH_ABC.abap.
 */
class SimpleAdtUriMapper implements IAdtUriMapper {

	private static final String GROUP = "name";

	private final Pattern pattern;
	private final String melnevoUriTemplate;

	/**
	 * uriPattern must define a group called name, because map reads that group and Matcher.group
	 * throws IllegalArgumentException for an unknown group.
	 */
	public SimpleAdtUriMapper(String uriPattern, String melnevoUriTemplate) {
		this.pattern = Pattern.compile(uriPattern);
		this.melnevoUriTemplate = melnevoUriTemplate;
	}

	@Override
	public Optional<String> map(String adtUri, IProject project) throws ResourceMapperException {
		Matcher matcher = pattern.matcher(adtUri);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		// Example: /sap/bc/adt/ddic/ddl/sources/z_view/source/main with DDLS/%s.abap_cds gives
		// DDLS/Z_VIEW.abap_cds.
		String abapName = AdtUriMappingUtils.convertFileNameToAbapName(matcher.group(GROUP));
		return Optional.of(String.format(melnevoUriTemplate, abapName));
	}
}
