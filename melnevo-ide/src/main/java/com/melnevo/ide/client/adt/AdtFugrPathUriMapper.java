/*
 * Maps the main source URI of a function group to its SAPL program path,
 * FUGR/<group>/SAPL<group>.abap, without any server access.
 */
package com.melnevo.ide.client.adt;

import com.melnevo.ide.client.ResourceMapperException;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/**
 * Maps function group URIs such as /sap/bc/adt/functions/groups/zengin/source/main
 * to FUGR/ZENGIN/SAPLZENGIN.abap
 */
class AdtFugrPathUriMapper implements IAdtUriMapper {

    private static final String NAME_GROUP = "name";
    private static final Pattern PATTERN = Pattern
            .compile("/sap/bc/adt/functions/groups/(?<" + NAME_GROUP + ">.+)/source/main");
    private static final String MELNEVO_URI_TEMPLATE = "FUGR/%s/%s.abap";

    @Override
    public Optional<String> map(String adtUri, IProject project) throws ResourceMapperException {
        // The pattern's .+ also accepts include and module URIs, for example with the name
        // zengin/includes/lzenginuxx, so this mapper must be tried after the more specific
        // function group mappers.
        Matcher matcher = PATTERN.matcher(adtUri);
        if (!matcher.matches()) {
            return Optional.empty();
        }

        String functionGroupName = AdtUriMappingUtils.convertFileNameToAbapName(matcher.group(NAME_GROUP));
        // Example: zengin gives FUGR/ZENGIN/SAPLZENGIN.abap, and for !ASDF!ZENGIN the prefix goes
        // after the namespace, giving !ASDF!SAPLZENGIN.
        return Optional
                .of(String.format(MELNEVO_URI_TEMPLATE, functionGroupName,
                        AdtUriMappingUtils.getFunctionGroupNameWithPrefix(functionGroupName,
                                "SAPL")));
    }
}
