/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.options.BaseConfigurable, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.options;

/** A settings page that keeps its modified flag. */
public abstract class BaseConfigurable implements Configurable {

	private boolean modified;

	@Override
	public boolean isModified() {
		return modified;
	}

	/** Sets the modified flag. */
	protected void setModified(boolean modified) {
		this.modified = modified;
	}
}
