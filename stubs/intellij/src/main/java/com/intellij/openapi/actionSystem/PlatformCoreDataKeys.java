/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.PlatformCoreDataKeys, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import java.awt.Component;

/** Core platform data keys. */
public class PlatformCoreDataKeys extends CommonDataKeys {

	/** The component the context belongs to. */
	public static final DataKey<Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
	/** The selected item. */
	public static final DataKey<Object> SELECTED_ITEM = DataKey.create("selectedItem");
	/** The selected items. */
	public static final DataKey<Object[]> SELECTED_ITEMS = DataKey.create("selectedItems");
}
