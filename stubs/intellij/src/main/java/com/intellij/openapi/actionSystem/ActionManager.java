/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.ActionManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import com.intellij.ide.DataManager;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the registered actions by id and builds Swing toolbars and popup menus for groups. Actions
 * are registered with {@link #registerAction(String, AnAction)} (the platform reads them from
 * plugin.xml).
 */
public class ActionManager {

	private static final ActionManager INSTANCE = new ActionManager();

	private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

	/** The application's action manager. */
	public static ActionManager getInstance() {
		return INSTANCE;
	}

	/** The action registered under the id, or null. */
	public @Nullable AnAction getAction(@NotNull String actionId) {
		return actions.get(actionId);
	}

	/** Registers an action under an id. */
	public void registerAction(@NotNull String actionId, @NotNull AnAction action) {
		// A second registration under the same id replaces the first in this stub, whereas the
		// platform reports the id as already taken.
		actions.put(Objects.requireNonNull(actionId), Objects.requireNonNull(action));
	}

	/** Builds a toolbar of buttons for the group's children. */
	public @NotNull ActionToolbar createActionToolbar(@NotNull String place, @NotNull ActionGroup group,
			boolean horizontal) {
		JPanel panel = new JPanel();
		panel.setLayout(horizontal ? new FlowLayout(FlowLayout.LEFT, 0, 0) : new BoxLayout(panel, BoxLayout.Y_AXIS));
		JComponent[] target = { panel };
		// Buttons are made once from each child's template presentation, update runs only on a
		// click, and separators are skipped; a platform toolbar updates its actions repeatedly and
		// draws separators.
		for (AnAction action : group.getChildren((AnActionEvent) null)) {
			if (action instanceof Separator) {
				continue;
			}
			Presentation template = action.getTemplatePresentation();
			JButton button = new JButton(template.getIcon());
			if (template.getIcon() == null) {
				button.setText(template.getText());
			}
			button.setToolTipText(template.getText());
			button.addActionListener(event -> perform(action, place, target[0], event));
			panel.add(button);
		}
		return new ActionToolbar() {
			@Override
			public JComponent getComponent() {
				return panel;
			}

			@Override
			public void setTargetComponent(JComponent component) {
				target[0] = component == null ? panel : component;
			}
		};
	}

	/** Builds a popup menu of the group's children. */
	public @NotNull ActionPopupMenu createActionPopupMenu(@NotNull String place, @NotNull ActionGroup group) {
		JPopupMenu menu = new JPopupMenu();
		for (JComponent item : createMenuItems(place, group, menu)) {
			menu.add(item);
		}
		return () -> menu;
	}

	private java.util.List<JComponent> createMenuItems(String place, ActionGroup group, Component invoker) {
		java.util.List<JComponent> items = new java.util.ArrayList<>();
		for (AnAction action : group.getChildren((AnActionEvent) null)) {
			if (action instanceof Separator) {
				items.add(new JPopupMenu.Separator());
			} else if (action instanceof ActionGroup subGroup && subGroup.isPopup()) {
				JMenu subMenu = new JMenu(subGroup.getTemplateText());
				createMenuItems(place, subGroup, invoker).forEach(subMenu::add);
				items.add(subMenu);
			} else if (action instanceof ActionGroup subGroup) {
				items.addAll(createMenuItems(place, subGroup, invoker));
			} else {
				AnActionEvent updateEvent = createEvent(action, place, invoker, null);
				action.update(updateEvent);
				Presentation presentation = updateEvent.getPresentation();
				if (!presentation.isVisible()) {
					continue;
				}
				JMenuItem item = action instanceof ToggleAction
						? new JCheckBoxMenuItem(presentation.getText(), presentation.getIcon(),
								Toggleable.isSelected(presentation))
						: new JMenuItem(presentation.getText(), presentation.getIcon());
				item.setEnabled(presentation.isEnabled());
				item.addActionListener(event -> perform(action, place, invoker, event));
				items.add(item);
			}
		}
		return items;
	}

	private AnActionEvent createEvent(AnAction action, String place, Component component,
			@Nullable ActionEvent event) {
		Presentation presentation = new Presentation();
		presentation.copyFrom(action.getTemplatePresentation());
		DataContext dataContext = DataManager.getInstance().getDataContext(component);
		return new AnActionEvent(dataContext, presentation, place, ActionUiKind.NONE, null,
				event == null ? 0 : event.getModifiers(), this);
	}

	private void perform(AnAction action, String place, Component component, ActionEvent event) {
		AnActionEvent actionEvent = createEvent(action, place, component, event);
		action.update(actionEvent);
		if (actionEvent.getPresentation().isEnabled() && actionEvent.getPresentation().isVisible()) {
			action.actionPerformed(actionEvent);
		}
	}
}
