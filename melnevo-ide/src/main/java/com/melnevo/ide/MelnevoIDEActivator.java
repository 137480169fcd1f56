package com.melnevo.ide;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** The bundle activator of the Melnevo Eclipse plug-in; gives access to its preference store and log. */
public class MelnevoIDEActivator extends AbstractUIPlugin {

	/** The plug-in ID, equal to the bundle's symbolic name. */
	public static final String PLUGIN_ID = "com.melnevo.ide";

	/** The running instance, set while the bundle is active. */
	private static @Nullable MelnevoIDEActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/** Returns the running instance. */
	public static MelnevoIDEActivator getDefault() {
		MelnevoIDEActivator instance = plugin;
		if (instance == null) {
			throw new IllegalStateException("The " + PLUGIN_ID + " bundle is not active");
		}
		return instance;
	}
}
