package com.melnevo.ide.eclipse.addon;

import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import javax.annotation.PostConstruct;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Puts the plug-in's {@link IServiceRegistry} and {@link IUiPreferences} into the application context, so that parts
 * and addons can take them by injection. Registered in fragment.e4xmi before the addons that need them.
 */
public class ServiceContextAddon {

	/** Adds the services to the application context. */
	@PostConstruct
	public void addServices(IEclipseContext applicationContext) {
		applicationContext.set(IServiceRegistry.class, EclipseServiceRegistry.getInstance());
		applicationContext.set(IUiPreferences.class, IUiPreferences.getInstance());
	}
}
