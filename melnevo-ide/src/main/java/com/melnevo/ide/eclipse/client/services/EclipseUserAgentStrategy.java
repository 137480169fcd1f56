/*
 * Supplies the two user agent entries, one for this plug-in and one for the running IDE product.
 * Each getter extracts a single UserAgentProduct from its source object with three accessor
 * functions: ID, version and name. Both getters pass their versions through formatVersion.
 */
package com.melnevo.ide.eclipse.client.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.services.UserAgentProduct;
import com.melnevo.ide.commons.client.services.impl.UserAgentStrategyBase;
import java.util.Locale;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * The user agent of the Eclipse plug-in: this bundle (symbolic name, version, name) and the running Eclipse product
 * (ID, version of its defining bundle, name). Versions read {@code major.minor.micro[-qualifier]}.
 */
public class EclipseUserAgentStrategy extends UserAgentStrategyBase {

	@Override
	protected ImmutableList<UserAgentProduct> getPluginProducts() {
		// The bundle name header is read with English localization, so the name sent does not
		// depend on the user's locale.
		return ImmutableList.of(UserAgentProduct.extract(FrameworkUtil.getBundle(EclipseUserAgentStrategy.class),
				Bundle::getSymbolicName, bundle -> formatVersion(bundle.getVersion()),
				bundle -> bundle.getHeaders(Locale.ENGLISH.toString()).get("Bundle-Name")));
	}

	@Override
	protected ImmutableList<UserAgentProduct> getIdeProducts() {
		// The product version is that of the product's defining bundle, formatted the same way as
		// the plug-in version.
		return ImmutableList.of(UserAgentProduct.extract(Platform.getProduct(), IProduct::getId,
				product -> formatVersion(product.getDefiningBundle().getVersion()), IProduct::getName));
	}

	private static @Nullable String formatVersion(@Nullable Version version) {
		if (version == null) {
			return null;
		}
		// Version 1.2.3 gives "1.2.3" here, and with qualifier "rc1" the last line gives
		// "1.2.3-rc1".
		String baseVersion = String.format("%s.%s.%s", version.getMajor(), version.getMinor(), version.getMicro());
		String qualifier = version.getQualifier();
		// Without this check an empty qualifier would leave a trailing dash, as in "1.2.3-".
		if (qualifier == null || qualifier.isEmpty()) {
			return baseVersion;
		}
		return baseVersion + "-" + qualifier;
	}
}
