/*
 * Maps a class-include ADT URI to a Melnevo path. It matches the URI against the configured regex
 * and turns the captured name into an ABAP name. It then fills the template twice: once with the
 * plain name and once with the name padded with '=' to 30 characters.
 */
package com.melnevo.ide.client.adt;

import com.google.common.base.Strings;
import com.melnevo.ide.client.ResourceMapperException;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/**
 * Maps class additions URIs such as
 * /sap/bc/adt/oo/classes/zcl_rh_abc/includes/testclasses
 */
class AdtClassAdditionsUriMapper implements IAdtUriMapper {
	// Maximum class name length; shorter names are filled up with '=' to this
	// length
	private static final int MAX_CLASS_NAME_LENGTH = 30;
	private static final String GROUP = "name";

	private final Pattern pattern;
	private final String melnevoUriTemplate;

	AdtClassAdditionsUriMapper(String uriPattern, String melnevoUriTemplate) {
		this.pattern = Pattern.compile(uriPattern);
		this.melnevoUriTemplate = melnevoUriTemplate;
	}

	@Override
	public Optional<String> map(String adtUri, IProject project) throws ResourceMapperException {
		Matcher matcher = pattern.matcher(adtUri);
		if (!matcher.matches()) {
			return Optional.empty();
		} else {
			String abapName = AdtUriMappingUtils.convertFileNameToAbapName(matcher.group(GROUP));
			// Example: zcl_rh_abc becomes ZCL_RH_ABC (10 characters) plus 20 '=' signs, so the
			// template CLAS/%s/%sCCAU.abap gives
			// CLAS/ZCL_RH_ABC/ZCL_RH_ABC====================CCAU.abap. A name longer than 30
			// characters makes the count negative, which Strings.repeat rejects with
			// IllegalArgumentException.
			String classNameFilledUpWithEquals = abapName + Strings.repeat("=", MAX_CLASS_NAME_LENGTH - abapName.length());
			return Optional.of(String.format(melnevoUriTemplate, abapName, classNameFilledUpWithEquals));
		}
	}
}
