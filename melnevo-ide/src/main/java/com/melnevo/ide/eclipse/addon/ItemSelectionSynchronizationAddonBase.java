package com.melnevo.ide.eclipse.addon;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MItem;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.osgi.service.event.Event;

/**
 * Base for add-ons that need to set the selection state of all items for a specific tag (e.g. Eclipse MenuItems) based
 * on some other state (e.g. {@link IPropertyChangeNotifier}.)
 */
public abstract class ItemSelectionSynchronizationAddonBase implements PropertyChangeListener {

	private EModelService modelService;

	private MApplication application;

	private final List<String> tags;

	/**
	 * Constructor
	 * 
	 * @param tags The tags to inspect properties for.
	 */
	public ItemSelectionSynchronizationAddonBase(String... tags) {
		// Copies the varargs array, so later changes to the caller's array do not change which
		// tags are synchronized.
		this.tags = new ArrayList<>(Arrays.asList(tags));
	}

	@PostConstruct
	public void injectUiModel(EModelService modelService, MApplication application) {
		this.modelService = modelService;
		this.application = application;
	}

	@Inject
	@Optional
	public void applicationStartupComplete(
			@EventTopic(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE) Event uiEvent) {
		// Search flags covering the whole application model
		synchronizeSelections(application, tags, 125);
	}

	/**
	 * Resynchronizes only inside the newly activated part, so its items match the current state
	 * when it is shown.
	 */
	@Inject
	@Optional
	public void partActivated(@EventTopic(UIEvents.UILifeCycle.ACTIVATE) Event e) {
		MPart part = (MPart) e.getProperty(UIEvents.EventTags.ELEMENT);

		// Search flags restricted to the activated part
		synchronizeSelections(part, tags, 64);
	}

	/**
	 * Synchronizes the selection of Eclipse menu/toolbar items in all open windows.
	 */
	protected void synchronizeSelections(List<String> tags) {
		synchronizeSelections(application, tags, 125);
	}

	/**
	 * Sets each found item's selection from getSelection for every given tag the item carries. An
	 * item with several matching tags ends with the value of the last one. Subclasses must answer
	 * getSelection for every tag that can be passed here.
	 */
	private void synchronizeSelections(MUIElement searchScope, List<String> tags, int searchFlags) {
		@SuppressWarnings("unchecked")
		List<MItem> items = modelService.findElements(searchScope, null, MItem.class, tags, searchFlags);

		for (MItem item : items) {
			for (String tag : tags) {

				if (item.getTags().contains(tag)) {
					item.setSelected(getSelection(tag));
				}
			}
		}
	}

	/** Returns if a given item should be selected. */
	protected abstract boolean getSelection(String tag);
}
