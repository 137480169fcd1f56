/*
 * Preference field editor that keeps a point in time as epoch milliseconds (a long) in the
 * preference store and shows it as an SWT date drop-down next to a time picker. doFillIntoGrid
 * creates the widgets, and the load, enable and layout methods dereference them, so it must run
 * first. Loading converts the stored long through the system default zone into picker values and
 * then calls store(), so every load or setDateTime also writes back. doStore reverses the
 * conversion from the pickers' fields.
 */
package com.melnevo.ide.findings.view.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

/** SWT based date time picker as editable date value. */
public class DateFieldEditor extends FieldEditor {

	/**
	 * Holds both pickers in its own two-column grid, so the parent grid only sees one control next
	 * to the label.
	 */
	private Composite dateTimeComposite;
	private DateTime dateSelector;
	private DateTime timeSelector;
	private static final Logger LOGGER = LogManager.getLogger();

	public DateFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		// Label and composite each span every column, which puts the label on its own row above
		// the pickers.
		Control control = getLabelControl();
		((GridData) control.getLayoutData()).horizontalSpan = numColumns;
		((GridData) getLabelControl().getLayoutData()).horizontalSpan = numColumns;
		((GridData) dateTimeComposite.getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// Spanning all columns pushes the composite onto the following row.
		Control label = getLabelControl(parent);
		GridDataFactory.fillDefaults().span(numColumns, 1).applyTo(label);

		dateTimeComposite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(dateTimeComposite);
		GridDataFactory.fillDefaults().span(numColumns, 1).applyTo(dateTimeComposite);

		dateSelector = new DateTime(dateTimeComposite, SWT.DROP_DOWN);
		timeSelector = new DateTime(dateTimeComposite, SWT.TIME);
	}

	@Override
	protected void doLoad() {
		LOGGER.debug("Loading value from preference store");
		updateAndStoreDateTime(getPreferenceStore().getLong(getPreferenceName()));
	}

	@Override
	protected void doLoadDefault() {
		LOGGER.debug("Loading default value from preference store");
		updateAndStoreDateTime(getPreferenceStore().getDefaultLong(getPreferenceName()));
	}

	@Override
	protected void doStore() {
		// SWT months are 0-based, so getMonth() 0 becomes January (1); milliseconds are not read,
		// so a loaded value of 12:00:00.750 is stored back as 12:00:00.000.
		LocalDateTime currentSelectedDateTime = LocalDateTime.of(dateSelector.getYear(), dateSelector.getMonth() + 1,
				dateSelector.getDay(), timeSelector.getHours(), timeSelector.getMinutes(), timeSelector.getSeconds());
		// Interpreted in the system default zone, the same zone updateAndStoreDateTime uses, so a
		// load/store round trip keeps the instant apart from dropped milliseconds.
		long timestamp = currentSelectedDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		LOGGER.debug("Storing timestamp '{}' in preference store", timestamp);

		getPreferenceStore().setValue(getPreferenceName(), timestamp);
	}

	@Override
	public int getNumberOfControls() {
		// Counts the label and the date-time composite, the two children doFillIntoGrid adds to
		// the parent grid.
		return 2;
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		super.setEnabled(enabled, parent);
		dateSelector.setEnabled(enabled);
		timeSelector.setEnabled(enabled);
	}

	@Override
	public void setFocus() {
		// Guards against a call before doFillIntoGrid created the widgets or after they were
		// disposed.
		if (dateSelector != null && !dateSelector.isDisposed()) {
			dateSelector.setFocus();
		}
	}

	/** Sets the date and time of the date time fields to the editor. */
	public void setDateTime(Instant timestamp) {
		// Besides updating the pickers, this also pushes the value into the preference store
		// through store().
		updateAndStoreDateTime(timestamp);
	}

	private void updateAndStoreDateTime(long timestamp) {
		updateAndStoreDateTime(Instant.ofEpochMilli(timestamp));
	}

	private void updateAndStoreDateTime(Instant timestamp) {
		// For example, epoch 0 with a UTC default zone gives 1970-01-01 00:00:00, so the date
		// picker receives (1970, 0, 1).
		ZonedDateTime zonedDateTime = timestamp.atZone(ZoneId.systemDefault());
		// DateTime month starts counting from 0
		dateSelector.setDate(zonedDateTime.getYear(), zonedDateTime.getMonthValue() - 1,
				zonedDateTime.getDayOfMonth());
		timeSelector.setTime(zonedDateTime.getHour(), zonedDateTime.getMinute(), zonedDateTime.getSecond());

		// Writing right after each update keeps the preference store in step with what the pickers
		// show.
		store();
	}
}
