/*
 * Shows a popup listing findings, each as an icon beside its Markdown-styled message. The
 * constructor calls create, which makes the base class call createContent. That call only stores
 * the parent; the widgets are built later, when setInput receives the findings. Images and colors
 * come from a local resource manager that is released in dispose. The size hint is whatever the
 * parent composite computes for the built rows.
 */
package com.melnevo.ide.eclipse.findings;

import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.eclipse.util.markdown.MarkdownTextStyler;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Information control that shows a list of findings with their icons and messages.
 */
@SuppressWarnings("restriction")
public class FindingsInformationControl extends AbstractInformationControl
		implements IInformationControlExtension2 {

	/**
	 * Images and colors created through this manager are freed together with it in dispose, so
	 * they need no separate disposal.
	 */
	private final ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
	private Composite parent;

	/** Constructor */
	public FindingsInformationControl(Shell parentShell) {
		super(parentShell, false /* isResizable */);
		create();
	}

	@Override
	public void dispose() {
		resourceManager.dispose();
		super.dispose();
	}

	@Override
	public boolean hasContents() {
		// Reports content unconditionally, even before setInput runs or when the list is empty.
		return true;
	}

	@Override
	protected void createContent(Composite parent) {
		// Stored for setInput, because the rows cannot be built until the findings are known.
		this.parent = parent;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setInput(Object input) {
		// A non-List input fails here with ClassCastException; a list holding other element types
		// fails later, inside the loop.
		List<IdeFinding> findings = (List<IdeFinding>) input;
		deferredCreateContent(findings);
	}

	private void deferredCreateContent(List<IdeFinding> findings) {
		Composite grid = new Composite(parent, SWT.NO_FOCUS);
		// Two columns give one row per finding: the icon first, then the message.
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(grid);

		for (IdeFinding finding : findings) {
			Label icon = new Label(grid, SWT.LEFT);

			GridDataFactory.fillDefaults().applyTo(icon);
			icon.setImage(resourceManager.createImage(FindingIcons.getImageDescriptor(finding)));

			StyledText label = new StyledText(grid, SWT.LEFT);
			GridDataFactory.fillDefaults().applyTo(label);
			// This fixed RGB is passed to the styler as a second color next to the parent's
			// foreground.
			Color melnevoColor = resourceManager.createColor(new RGB(204, 120, 50));
			new MarkdownTextStyler(finding.getMessage(), parent.getForeground(), melnevoColor).style(label);
		}
		// Use the parent's background for all child controls.
		propagateBackgroundColor(parent);
	}

	/**
	 * Recursion reaches nested composites. Each child copies its direct parent's background, which
	 * below the first level already equals the root's.
	 */
	private static void propagateBackgroundColor(Composite composite) {
		for (Control child : composite.getChildren()) {
			child.setBackground(composite.getBackground());

			if (child instanceof Composite) {
				propagateBackgroundColor((Composite) child);
			}
		}
	}

	@Override
	public Point computeSizeHint() {
		// Using SWT.DEFAULT for both dimensions asks for the preferred size of the built rows,
		// with no width or height limit.
		return parent.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	}
}
