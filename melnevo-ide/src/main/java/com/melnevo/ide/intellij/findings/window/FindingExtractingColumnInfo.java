package com.melnevo.ide.intellij.findings.window;

import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.IdeFinding;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A ColumnInfo implementation that passes a finding {@link DefaultMutableTreeNode} to a function to extract a string
 * from it.
 */
public class FindingExtractingColumnInfo extends ColumnInfo<DefaultMutableTreeNode, String> {

	private final Function<IdeFinding, String> stringExtractor;
	private final String exampleString;

	public FindingExtractingColumnInfo(String name, Function<IdeFinding, String> stringExtractor, String exampleString) {
		super(name);
		this.stringExtractor = Objects.requireNonNull(stringExtractor);
		this.exampleString = Objects.requireNonNull(exampleString);
	}

	@Override
	public @Nullable String valueOf(DefaultMutableTreeNode treeNode) {
		// A null user object, a user object that is not an IdeFinding, and an extractor result of
		// null all give null. Optional.map treats a null result as empty.
		return Optional.ofNullable(treeNode.getUserObject())
				.filter(IdeFinding.class::isInstance)
				.map(IdeFinding.class::cast)
				.map(stringExtractor)
				.orElse(null);
	}

	@Override
	public Comparator<DefaultMutableTreeNode> getComparator() {
		// Nodes without a finding (or without a value) have a null value and are sorted first
		return Comparator.nullsFirst(Comparator.comparing(this::valueOf, Comparator.nullsFirst(Comparator.naturalOrder())));
	}

	@Override
	public String getPreferredStringValue() {
		// This sample text sizes the column. It never has to match a real cell value.
		return exampleString;
	}

	@Override
	public TableCellRenderer getRenderer(DefaultMutableTreeNode treeNode) {
		return new DefaultTableCellRenderer();
	}
}
