package com.melnevo.ide.intellij.util.ui;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class for AnActions
 * <p>
 * It takes the passed Class caller and resolves the action text through a naming convention: [class-name].text
 * It resolves the action description through a naming convention: [class-name].description
 */
public abstract class MessageBundleAction extends AnAction {

	private static final String ACTION_TEXT_SUFFIX = ".text";
	private static final String ACTION_DESCRIPTION_SUFFIX = ".description";

	protected MessageBundleAction(Class<?> caller) {
		this(caller, null);
	}

	protected MessageBundleAction(Class<?> caller, @Nullable Icon icon) {
		// Keys are the simple name of caller plus a suffix, e.g. "FooAction.text"; MessageBundles
		// rejects them unless caller is a top-level class.
		super(MessageBundles.getMessage(caller, caller.getSimpleName() + ACTION_TEXT_SUFFIX),
				MessageBundles.getMessage(caller, caller.getSimpleName() + ACTION_DESCRIPTION_SUFFIX), icon);
	}

}
