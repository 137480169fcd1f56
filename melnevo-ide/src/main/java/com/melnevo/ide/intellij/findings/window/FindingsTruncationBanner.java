package com.melnevo.ide.intellij.findings.window;

import com.intellij.icons.AllIcons;
import com.intellij.util.ui.JBUI;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Banner shown above the findings tree while a shown fetch result is truncated, i.e. the server sent fewer findings
 * than exist. Its link fetches all findings of the selection.
 */
class FindingsTruncationBanner extends JPanel {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * @param fetchAllFindings Run when the user clicks the banner's link.
	 */
	FindingsTruncationBanner(Runnable fetchAllFindings) {
		super(new FlowLayout(FlowLayout.LEFT, 5, 2));
		Objects.requireNonNull(fetchAllFindings);
		setBorder(JBUI.Borders.empty(2));

		JLabel message = new JLabel(
				MessageBundles.getMessage(FindingsTruncationBanner.class, "FindingsTruncationBanner.message"),
				AllIcons.General.Warning, JLabel.LEADING);
		add(message);

		JLabel link = new JLabel("<html><a href=''>"
				+ MessageBundles.getMessage(FindingsTruncationBanner.class, "FindingsTruncationBanner.link")
				+ "</a></html>");
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				fetchAllFindings.run();
			}
		});
		add(link);

		// Hidden until a truncated result is shown.
		setVisible(false);
	}

	/** Shows the banner if any shown fetch result is truncated, and hides it otherwise. */
	void update(boolean anyFetchTruncated) {
		if (isVisible() != anyFetchTruncated) {
			setVisible(anyFetchTruncated);
			revalidate();
			repaint();
		}
	}
}
