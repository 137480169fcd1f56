/*
 * Shows each finding's group as plain text in one shared table column, using the base class's node
 * unwrapping and a fixed sample string for width estimation.
 */
package com.melnevo.ide.intellij.findings.window;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import javax.swing.table.DefaultTableCellRenderer;

class FindingGroupColumnInfo extends FindingColumnInfoBase<String> {

    /**
     * Eager singleton behind a private constructor; getInstance hands out this one instance.
     */
    private static final FindingGroupColumnInfo INSTANCE = new FindingGroupColumnInfo();

    private FindingGroupColumnInfo() {
        super(MessageBundles.getMessage(FindingGroupColumnInfo.class, "FindingGroupColumnInfo.columnName"),
                new DefaultTableCellRenderer());
    }

    public static FindingGroupColumnInfo getInstance() {
        return INSTANCE;
    }

    @Override
    protected String valueOf(IdeFinding finding) {
        return finding.getGroup();
    }

    @Override
    public String getPreferredStringValue() {
        return "Example Name";
    }
}
