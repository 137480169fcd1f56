/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.util.BuildNumber, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.util;

import java.util.Objects;

/** A build number such as "IC-243.1". */
public final class BuildNumber {

	private final String productCode;
	private final String number;

	/** Creates a build number. */
	public BuildNumber(String productCode, String number) {
		this.productCode = Objects.requireNonNull(productCode);
		this.number = Objects.requireNonNull(number);
	}

	@Override
	public String toString() {
		return productCode.isEmpty() ? number : productCode + "-" + number;
	}
}
