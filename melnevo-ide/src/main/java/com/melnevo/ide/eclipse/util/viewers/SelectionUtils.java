package com.melnevo.ide.eclipse.util.viewers;

import java.util.Optional;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/** Reads JFace selections. */
public final class SelectionUtils {

	private SelectionUtils() {
	}

	/** The only element of a structured selection of exactly one element; empty otherwise. */
	public static Optional<Object> getSingleElement(@Nullable ISelection selection) {
		if (selection instanceof IStructuredSelection structured && structured.size() == 1) {
			return Optional.ofNullable(structured.getFirstElement());
		}
		return Optional.empty();
	}
}
