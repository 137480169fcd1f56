/*
 * Shows each finding's category as plain text in one shared table column, relying on the base
 * class to unwrap tree nodes and supplying a fixed sample string for column sizing.
 */
package com.melnevo.ide.intellij.findings.window;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import javax.swing.table.DefaultTableCellRenderer;

class FindingCategoryColumnInfo extends FindingColumnInfoBase<String> {

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to obtain it
     * and every caller shares one renderer.
     */
    private static final FindingCategoryColumnInfo INSTANCE = new FindingCategoryColumnInfo();

    private FindingCategoryColumnInfo() {
        super(MessageBundles.getMessage(FindingCategoryColumnInfo.class, "FindingCategoryColumnInfo.columnName"),
                new DefaultTableCellRenderer());
    }

    public static FindingCategoryColumnInfo getInstance() {
        return INSTANCE;
    }

    @Override
    protected String valueOf(IdeFinding finding) {
        return finding.getCategory();
    }

    @Override
    public String getPreferredStringValue() {
        return "Example Name";
    }
}
