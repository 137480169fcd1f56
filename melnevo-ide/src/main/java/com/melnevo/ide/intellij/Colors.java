package com.melnevo.ide.intellij;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.ui.JBColor;

import java.awt.Color;

/**
 * Colours used by the plugin. Editor colours are {@link ColorKey}s, so colour schemes can override them; the
 * defaults have a light and a dark variant.
 */
public final class Colors {

	private Colors() {
	}

	/** Colours of the finding markers in the editor gutter. */
	public static final class EditorGutter {

		/** Marker of findings with a red assessment. */
		public static final ColorKey RED_FINDING = ColorKey.createColorKey("MELNEVO_GUTTER_RED_FINDING",
				new JBColor(new Color(0xE0_3A_3E), new Color(0xC7_52_50)));

		/** Marker of findings with a yellow assessment. */
		public static final ColorKey YELLOW_FINDING = ColorKey.createColorKey("MELNEVO_GUTTER_YELLOW_FINDING",
				new JBColor(new Color(0xF2_B1_2E), new Color(0xC9_A0_3E)));

		/** Marker of findings when assessments are not shown. */
		public static final ColorKey UNSPECIFIED_FINDING = ColorKey.createColorKey(
				"MELNEVO_GUTTER_UNSPECIFIED_FINDING", new JBColor(new Color(0x8C_8C_8C), new Color(0x80_80_80)));

		private EditorGutter() {
		}
	}

	/** Colours of rendered Markdown. */
	public static final class Markdown {

		/** Foreground of inline code. */
		public static final Color CODE = new JBColor(new Color(0x0F_6E_9E), new Color(0x6F_A8_DC));

		private Markdown() {
		}
	}
}
