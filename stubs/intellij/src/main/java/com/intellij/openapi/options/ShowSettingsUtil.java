/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.options.ShowSettingsUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.lang.reflect.Constructor;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens settings pages; the stand-in shows the page in an OK/Cancel dialog. */
public class ShowSettingsUtil {

	private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

	/** The instance. */
	public static ShowSettingsUtil getInstance() {
		return INSTANCE;
	}

	/** Opens the page of that class. */
	public <T extends Configurable> void showSettingsDialog(@Nullable Project project, @NotNull Class<T> configurableClass) {
		try {
			Constructor<T> constructor = configurableClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			show(constructor.newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + configurableClass.getName(), e);
		}
	}

	/** Opens the page of that name (not known to the stand-in, so nothing happens). */
	public void showSettingsDialog(@Nullable Project project, @NotNull String nameToSelect) {
	}

	private static void show(Configurable configurable) {
		JComponent component = configurable.createComponent();
		configurable.reset();
		JPanel panel = new JPanel(new BorderLayout());
		if (component != null) {
			panel.add(component, BorderLayout.CENTER);
		}
		int choice = JOptionPane.showConfirmDialog(null, panel, configurable.getDisplayName(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		try {
			if (choice == JOptionPane.OK_OPTION && configurable.isModified()) {
				configurable.apply();
			}
		} catch (ConfigurationException e) {
			JOptionPane.showMessageDialog(null, e.getMessage());
		} finally {
			configurable.disposeUIResources();
		}
	}
}
