package com.melnevo.ide.properties;

import com.melnevo.ide.client.PrefixMappingRegistry;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.solmerio.ide.commons.ui.dialog.FormInputDialog;
import org.solmerio.ide.commons.ui.jface.CRUDListWidget;

/**
 * The prefix mappings of a project (local path prefix to Melnevo path prefix), kept in its
 * {@link PrefixMappingRegistry} and stored with the project's settings.
 */
public class PrefixMappingListWidget extends CRUDListWidget<Map.Entry<String, String>> {

	private final PrefixMappingRegistry registry;

	/** Constructor. */
	public PrefixMappingListWidget(Composite parent, PrefixMappingRegistry registry) {
		super(parent);
		this.registry = Objects.requireNonNull(registry);
		addColumn("Local Prefix");
		addColumn("Melnevo Prefix");
		setContentProvider(ArrayContentProvider.getInstance());
		setLabelProvider(new PrefixMappingLabelProvider());
		refresh();
	}

	/** Shows the registry's current prefix mappings. */
	@Override
	public void refresh() {
		setInput(registry.getPrefixMappings().entrySet().stream()
				.map(mapping -> new AbstractMap.SimpleImmutableEntry<>(mapping)).toArray());
	}

	@Override
	protected void add() {
		String[] result = openDialog(new AbstractMap.SimpleImmutableEntry<>("", ""));
		if (result != null) {
			registry.getPrefixMappings().put(result[0], result[1]);
		}
	}

	@Override
	protected void edit(Map.Entry<String, String> mapping) {
		String[] result = openDialog(mapping);
		if (result != null) {
			registry.getPrefixMappings().remove(mapping.getKey());
			registry.getPrefixMappings().put(result[0], result[1]);
		}
	}

	/** Asks for the local and the Melnevo prefix, starting from the given ones; null if cancelled. */
	private String @Nullable [] openDialog(Map.Entry<String, String> mapping) {
		String[] result = new String[2];
		FormInputDialog dialog = new FormInputDialog(getShell(), "Prefix Mapping", "Prefix Mapping",
				"Files below the local prefix are found on Melnevo below the Melnevo prefix.") {
			private Text localPrefix;
			private Text melnevoPrefix;

			@Override
			protected void createFields(Composite formGrid) {
				// Either prefix may be empty: the empty local prefix stands for the whole project.
				TextValidatorBase anyText = new TextValidatorBase() {
					@Override
					protected String validate(String text) {
						return null;
					}
				};
				localPrefix = addText("Local Prefix:", mapping.getKey(), SWT.NONE, anyText);
				melnevoPrefix = addText("Melnevo Prefix:", mapping.getValue(), SWT.NONE, anyText);
			}

			@Override
			protected void formValidationStatusChanged(boolean allValid) {
				// every text is valid
			}

			@Override
			protected void okPressed() {
				result[0] = localPrefix.getText();
				result[1] = melnevoPrefix.getText();
				super.okPressed();
			}
		};
		return dialog.open() == FormInputDialog.OK ? result : null;
	}

	@Override
	protected void delete(Map.Entry<String, String> mapping) {
		registry.getPrefixMappings().remove(mapping.getKey());
	}

	/** Shows the local and the Melnevo prefix of a mapping. */
	private static class PrefixMappingLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public String getColumnText(Object element, int columnIndex) {
			Map.Entry<String, String> mapping = (Map.Entry<String, String>) element;
			return columnIndex == 0 ? mapping.getKey() : mapping.getValue();
		}
	}
}
