// Stand-in for the maker's UI library org.solmerio.ide.commons.ui.dialog.FormInputDialog: called members only.
package org.solmerio.ide.commons.ui.dialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** A title-area dialog holding a form of labelled, validated fields. */
public abstract class FormInputDialog extends TitleAreaDialog {

	/** Validates the text of a field: returns an error message, or null if the text is valid. */
	protected abstract static class TextValidatorBase {

		/** The error message for the text, or null. */
		protected abstract String validate(String text);
	}

	private final String windowTitle;

	private final String title;

	private final String message;

	private final Map<Text, TextValidatorBase> validators = new LinkedHashMap<>();

	private final List<Control> fields = new ArrayList<>();

	private Composite form;

	/** Constructor. */
	public FormInputDialog(Shell parentShell, String windowTitle, String title, String message) {
		super(parentShell);
		this.windowTitle = windowTitle;
		this.title = title;
		this.message = message;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(windowTitle);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(title);
		setMessage(message);
		form = new Composite(area, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(form);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(form);
		createFields(form);
		return area;
	}

	/** Validates the form once the dialog's fields and buttons exist, so its first error shows at once. */
	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		validateForm();
		return contents;
	}

	/** Adds the fields with {@link #addText} and {@link #addCheckBox}. */
	protected abstract void createFields(Composite formGrid);

	/** Called whenever the validity of the whole form may have changed. */
	protected abstract void formValidationStatusChanged(boolean allValid);

	/** Adds a labelled text field validated on each change. */
	protected Text addText(String label, String initialValue, int style, TextValidatorBase validator) {
		new Label(form, SWT.NONE).setText(label);
		Text text = new Text(form, SWT.BORDER | style);
		GridDataFactory.fillDefaults().grab(true, false).hint(300, SWT.DEFAULT).applyTo(text);
		text.setText(initialValue == null ? "" : initialValue);
		validators.put(text, validator);
		fields.add(text);
		text.addModifyListener(event -> validateForm());
		return text;
	}

	/** Adds a check box spanning both columns. */
	protected Button addCheckBox(String label, boolean initialValue) {
		Button checkBox = new Button(form, SWT.CHECK);
		checkBox.setText(label);
		checkBox.setSelection(initialValue);
		GridDataFactory.fillDefaults().span(2, 1).applyTo(checkBox);
		fields.add(checkBox);
		return checkBox;
	}

	/** Enables or disables all fields. */
	protected void setFormEnabled(boolean enabled) {
		for (Control field : fields) {
			field.setEnabled(enabled);
		}
	}

	private void validateForm() {
		String firstError = null;
		for (Map.Entry<Text, TextValidatorBase> entry : validators.entrySet()) {
			String error = entry.getValue().validate(entry.getKey().getText());
			if (error != null && firstError == null) {
				firstError = error;
			}
		}
		setErrorMessage(firstError);
		formValidationStatusChanged(firstError == null);
	}
}
