/*
 * Adapts findings-tree nodes to IntelliJ table columns. valueOf on a node unwraps the user object
 * and calls the subclass's valueOf(IdeFinding) only when that object is an IdeFinding. Folder,
 * file and other nodes yield null. Each subclass fixes one renderer at construction.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.IdeFinding;

import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.checkerframework.checker.nullness.qual.Nullable;

abstract class FindingColumnInfoBase<T> extends ColumnInfo<DefaultMutableTreeNode, T> {

    private final TableCellRenderer renderer;

    protected FindingColumnInfoBase(String name, TableCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public final TableCellRenderer getRenderer(DefaultMutableTreeNode treeNode) {
        return renderer;
    }

    @Override
    public final @Nullable T valueOf(DefaultMutableTreeNode treeNode) {
        // Non-finding rows give null, so subclasses only ever see findings and need no type
        // checks.
        if (treeNode.getUserObject() instanceof IdeFinding) {
            IdeFinding finding = (IdeFinding) treeNode.getUserObject();
            return valueOf(finding);
        }
        return null;
    }

    protected abstract T valueOf(IdeFinding finding);
}
