/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.markup.TextAttributes, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor.markup;

/** Colours and font of highlighted text. */
public class TextAttributes {
}
