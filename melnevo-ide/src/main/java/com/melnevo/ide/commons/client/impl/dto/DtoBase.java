package com.melnevo.ide.commons.client.impl.dto;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

/**
 * Base class for all data transfer objects (DTO). Any class represents a data transfer object of a REST interface.
 *
 */
@Deprecated(forRemoval = true)
public class DtoBase {

    /**
     * Prints all fields by reflection, so subclasses get a field-based toString without overriding
     * it.
     */
    @Override
    public String toString() {
        return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
