package com.melnevo.ide.commons.client.impl;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

/**
 * Base class for DTOs created from JSON trees that are received
 * as HTTP Body from the Melnevo server.
 */
@Deprecated(forRemoval = true)
public class DtoBase {

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
