/*
 * Supplies the Eclipse-specific user-agent entries to the shared connector base: one for the
 * plugin's own OSGi bundle and one for the running Eclipse product, each built by the inherited
 * createUserAgent from an id, a formatted version and a display name.
 */
package com.melnevo.ide.eclipse.client.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorServiceBase;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.util.Locale;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * The Eclipse specific version of the {@link MelnevoConnectorServiceBase}.
 */
public class EclipseMelnevoConnectorService extends MelnevoConnectorServiceBase {

	/** {@inheritDoc} */
	public EclipseMelnevoConnectorService(IServerStateBroadcastService stateBroadcast) {
		super(stateBroadcast);
	}
	
	/** {@inheritDoc} */
	@Override
	protected ImmutableList<String> getPluginUserAgents() {
		// The plugin is identified by the bundle that loaded EclipseServiceRegistry, and its
		// display name is the Bundle-Name manifest header, localized for English.
		return ImmutableList.of(createUserAgent(FrameworkUtil.getBundle(EclipseServiceRegistry.class),
				Bundle::getSymbolicName, bundle -> formatVersion(bundle.getVersion()),
				bundle -> (String) bundle.getHeaders(Locale.ENGLISH.toString()).get("Bundle-Name")));
	}
	
	/** {@inheritDoc} */
	@Override
	protected ImmutableList<String> getIdeUserAgents() {
		// The product's version comes from its defining bundle, not from the product itself.
		return ImmutableList.of(createUserAgent(Platform.getProduct(), IProduct::getId, (product) -> formatVersion(product.getDefiningBundle().getVersion()), IProduct::getName));
	}

	private static @Nullable String formatVersion(@Nullable Version version) {
		if (version == null) {
			// A missing version stays null rather than becoming an empty string.
			return null;
		}
		// Version 1.2.3 with qualifier "abc" gives "1.2.3-abc"; with an empty qualifier the result
		// is just "1.2.3".
		String baseVersion = String.format("%s.%s.%s", version.getMajor(), version.getMinor(), version.getMicro());
		String qualifier = version.getQualifier();
		if (qualifier == null || qualifier.isEmpty()) {
			return baseVersion;
		} else {
			return baseVersion + "-" + version.getQualifier();
		}
	}
}
