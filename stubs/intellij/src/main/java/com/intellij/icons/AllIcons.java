/*
 * Stand-in for the IntelliJ Platform class com.intellij.icons.AllIcons, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The platform's icons. The stand-in draws each as a small coloured mark (a filled circle, or a
 * corner dot for decorators) so the screens render.
 */
public final class AllIcons {

	private AllIcons() {
	}

	private static Icon mark(String name, Color color, boolean decorator) {
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Color old = g.getColor();
				g.setColor(color);
				if (decorator) {
					g.fillOval(x + 9, y + 9, 7, 7);
				} else {
					g.fillOval(x + 2, y + 2, 12, 12);
				}
				g.setColor(old);
			}

			@Override
			public int getIconWidth() {
				return 16;
			}

			@Override
			public int getIconHeight() {
				return 16;
			}

			@Override
			public String toString() {
				return "AllIcons." + name;
			}
		};
	}

	/** Action icons. */
	public static final class Actions {
		/** Lightning. */
		public static final Icon Lightning = mark("Actions.Lightning", new Color(0xE5A50A), false);
		/** Refresh. */
		public static final Icon Refresh = mark("Actions.Refresh", new Color(0x3592C4), false);
		/** Scratch. */
		public static final Icon Scratch = mark("Actions.Scratch", new Color(0x6E6E6E), true);
		/** Expand all. */
		public static final Icon Expandall = mark("Actions.Expandall", new Color(0x6E6E6E), false);
		/** Collapse all. */
		public static final Icon Collapseall = mark("Actions.Collapseall", new Color(0x6E6E6E), false);
	}

	/** General icons. */
	public static final class General {
		/** Autoscroll from source. */
		public static final Icon AutoscrollFromSource = mark("General.AutoscrollFromSource", new Color(0x6E6E6E), false);
		/** Error. */
		public static final Icon Error = mark("General.Error", new Color(0xDB5860), false);
		/** Information. */
		public static final Icon Information = mark("General.Information", new Color(0x389FD6), false);
		/** Warning. */
		public static final Icon Warning = mark("General.Warning", new Color(0xEDA200), false);
		/** Autoscroll to source. */
		public static final Icon AutoscrollToSource = mark("General.AutoscrollToSource", new Color(0x6E6E6E), false);
		/** Warning decorator. */
		public static final Icon WarningDecorator = mark("General.WarningDecorator", new Color(0xEDA200), true);
	}

	/** IDE icons. */
	public static final class Ide {
		/** Configuration file. */
		public static final Icon ConfigFile = mark("Ide.ConfigFile", new Color(0x9AA7B0), false);
	}

	/** Node icons. */
	public static final class Nodes {
		/** Done mark. */
		public static final Icon DoneMark = mark("Nodes.DoneMark", new Color(0x59A869), true);
		/** Error mark. */
		public static final Icon ErrorMark = mark("Nodes.ErrorMark", new Color(0xDB5860), true);
		/** Folder. */
		public static final Icon Folder = mark("Nodes.Folder", new Color(0x9AA7B0), false);
		/** Web. */
		public static final Icon PpWeb = mark("Nodes.PpWeb", new Color(0x40B6E0), false);
		/** Warning mark. */
		public static final Icon WarningMark = mark("Nodes.WarningMark", new Color(0xEDA200), true);
	}

	/** Run configuration icons. */
	public static final class RunConfigurations {
		/** Test error. */
		public static final Icon TestError = mark("RunConfigurations.TestError", new Color(0xDB5860), false);
		/** Test ignored. */
		public static final Icon TestIgnored = mark("RunConfigurations.TestIgnored", new Color(0x9AA7B0), false);
		/** Test passed. */
		public static final Icon TestPassed = mark("RunConfigurations.TestPassed", new Color(0x59A869), false);
		/** Test passed with ignored ones. */
		public static final Icon TestPassedIgnored = mark("RunConfigurations.TestPassedIgnored", new Color(0x8FB48F), false);
		/** Test state unknown. */
		public static final Icon TestUnknown = mark("RunConfigurations.TestUnknown", new Color(0xC7C7C7), false);
	}

	/** Tool window icons. */
	public static final class Toolwindows {
		/** Problems. */
		public static final Icon Problems = mark("Toolwindows.Problems", new Color(0xEDA200), false);
		/** Changes. */
		public static final Icon ToolWindowChanges = mark("Toolwindows.ToolWindowChanges", new Color(0x6E6E6E), false);
		/** Debugger. */
		public static final Icon ToolWindowDebugger = mark("Toolwindows.ToolWindowDebugger", new Color(0x499C54), false);
	}

	/** File type icons. */
	public static final class FileTypes {
		/** Any type. */
		public static final Icon Any_type = mark("FileTypes.Any_type", new Color(0x9AA7B0), false);
		/** Text. */
		public static final Icon Text = mark("FileTypes.Text", new Color(0x9AA7B0), false);
		/** Unknown. */
		public static final Icon Unknown = mark("FileTypes.Unknown", new Color(0xC7C7C7), false);
		/** Java. */
		public static final Icon Java = mark("FileTypes.Java", new Color(0xF98B2A), false);
		/** XML. */
		public static final Icon Xml = mark("FileTypes.Xml", new Color(0x40B6E0), false);
	}
}
