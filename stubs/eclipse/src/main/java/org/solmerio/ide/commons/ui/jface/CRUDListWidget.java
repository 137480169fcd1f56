// Stand-in for the maker's UI library org.solmerio.ide.commons.ui.jface.CRUDListWidget: called members only.
package org.solmerio.ide.commons.ui.jface;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/** A table of elements with Add, Edit and Remove buttons. */
public abstract class CRUDListWidget<T> extends Composite {

	private final TableViewer viewer;

	/** Constructor. */
	public CRUDListWidget(Composite parent) {
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(this);
		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		viewer.getTable().setHeaderVisible(true);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getTable());

		Composite buttons = new Composite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(buttons);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(buttons);
		createButton(buttons, "Add...", this::add);
		createButton(buttons, "Edit...", () -> withSelection(this::edit));
		createButton(buttons, "Remove", () -> withSelection(this::delete));
		viewer.addDoubleClickListener(event -> {
			withSelection(this::edit);
			refresh();
		});
	}

	private void createButton(Composite parent, String label, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		GridDataFactory.fillDefaults().applyTo(button);
		button.addListener(SWT.Selection, event -> {
			action.run();
			refresh();
		});
	}

	@SuppressWarnings("unchecked")
	private void withSelection(java.util.function.Consumer<T> action) {
		Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (element != null) {
			action.accept((T) element);
		}
	}

	/** Adds a column with the given header. */
	public void addColumn(String header) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(header);
		column.getColumn().setWidth(120);
	}

	/** Sets the content provider of the table. */
	public void setContentProvider(IContentProvider provider) {
		viewer.setContentProvider(provider);
	}

	/** Sets the label provider of the table. */
	public void setLabelProvider(IBaseLabelProvider provider) {
		viewer.setLabelProvider(provider);
	}

	/** Sets the input of the table. */
	public void setInput(Object input) {
		viewer.setInput(input);
	}

	/** Shows the current elements. */
	public void refresh() {
		viewer.refresh();
	}

	/** Called by the Add button. */
	protected abstract void add();

	/** Called by the Edit button with the selected element. */
	protected abstract void edit(T element);

	/** Called by the Remove button with the selected element. */
	protected abstract void delete(T element);
}
