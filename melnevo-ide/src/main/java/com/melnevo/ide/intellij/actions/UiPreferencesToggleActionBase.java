/*
 * Base for IntelliJ toggle actions that read and write one flag in the project's UiPreferences
 * service. The framework calls the final isSelected and setSelected with an event, and both
 * resolve the service through getUiPreferences. They then delegate to the abstract overloads that
 * subclasses implement. When the project is disposed or the service is missing, the toggle reads
 * as off and writes are dropped.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;

import java.util.Optional;

import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

/** Base class for toggle actions adjusting {@link UiPreferences}. */
public abstract class UiPreferencesToggleActionBase extends ToggleAction implements DumbAware {

	/**
	 * Because getClass() is evaluated on the runtime type, the logger is named after the concrete
	 * subclass.
	 */
	private final Logger logger = LogManager.getLogger(getClass());

	protected UiPreferencesToggleActionBase(String text, String description, Icon icon) {
		super(text, description, icon);
	}

	@Override
	public final boolean isSelected(@NonNull AnActionEvent e) {
		return getUiPreferences(e).map(this::isSelected).orElse(false);
	}

	protected abstract boolean isSelected(UiPreferences preferences);

	@Override
	public final void setSelected(@NonNull AnActionEvent e, boolean state) {
		getUiPreferences(e).ifPresent(preferences -> setSelected(preferences, state));
	}

	protected abstract void setSelected(UiPreferences preferences, boolean state);

	private Optional<UiPreferences> getUiPreferences(AnActionEvent e) {
		Project project = e.getProject();
		// The disposal check runs before getService, so a disposed project is never asked for a
		// service.
		if (DisposableUtils.isDisposed(project)) {
			logger.debug("Project {} is already disposed", project);
			return Optional.empty();
		}

		UiPreferences preferences = project.getService(UiPreferences.class);
		if (preferences == null) {
			logger.debug("Preferences are null for {}", project);
			return Optional.empty();
		}
		return Optional.of(preferences);
	}

	@Override
	public void update(@NonNull AnActionEvent e) {
		super.update(e);
		// Only the main menu loses the icon; every other place keeps the one passed to the
		// constructor.
		if ("MainMenu".equals(e.getPlace())) {
			e.getPresentation().setIcon(null);
		}
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// BGT runs update and isSelected off the event dispatch thread, so subclass isSelected
		// overloads must not need it.
		return ActionUpdateThread.BGT;
	}
}
