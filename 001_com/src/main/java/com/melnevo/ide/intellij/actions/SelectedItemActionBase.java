package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.melnevo.ide.intellij.AdapterUtils;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for {@link AnAction}s that want to be executed on a single item currently selected at the IDE.
 */
public abstract class SelectedItemActionBase<T> extends AnAction {

	private final Class<T> itemClass;

	public SelectedItemActionBase(Class<T> itemClass) {
		// Fails at construction if no item class is given.
		this.itemClass = Objects.requireNonNull(itemClass);
	}

	@Override
	public final void update(AnActionEvent event) {
		DataContext dataContext = event.getDataContext();
		Object selectedItem = PlatformDataKeys.SELECTED_ITEM.getData(dataContext);
		Presentation presentation = event.getPresentation();
		Optional<T> adaptedItem = AdapterUtils.adapt(selectedItem, itemClass);
		if (adaptedItem.isPresent()) {
			presentation.setVisible(true);
			presentation.setEnabled(isActionEnabled(adaptedItem.get()));
		} else {
			// A selection that does not adapt hides the action rather than disabling it.
			presentation.setVisible(false);
		}
	}

	/**
	 * Called to determine whether the action's enablement state should be changed based on the provided {@code
	 * selectedItem}. By default the action is always enabled.
	 */
	protected boolean isActionEnabled(@NotNull T selectedItem) {
		return true;
	}

	@Override
	public final void actionPerformed(AnActionEvent event) {
		DataContext dataContext = event.getDataContext();
		Object selectedItem = PlatformDataKeys.SELECTED_ITEM.getData(dataContext);
		// The selection is adapted again here because it is read from this event's context. If it
		// does not adapt, nothing runs.
		AdapterUtils.adapt(selectedItem, itemClass)
				.ifPresent(adaptedItem -> performAction(adaptedItem, event));
	}

	/**
	 * Called to trigger the original action with an item of the appropriate type selected at the IDE.
	 */
	protected abstract void performAction(@NotNull T selectedItem, AnActionEvent event);
}
