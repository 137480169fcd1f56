/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.ui.MessageDialogBuilder, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Builds message dialogs. */
public abstract class MessageDialogBuilder<T extends MessageDialogBuilder<T>> {

	/** The title. */
	protected final String title;
	/** The message. */
	protected final String message;
	/** The icon. */
	protected @Nullable Icon icon;
	/** The yes button text. */
	protected String yesText = "Yes";
	/** The no button text. */
	protected String noText = "No";
	/** The "do not ask again" option. */
	protected @Nullable DoNotAskOption doNotAskOption;

	private MessageDialogBuilder(@NotNull String title, @NotNull String message) {
		this.title = Objects.requireNonNull(title);
		this.message = Objects.requireNonNull(message);
	}

	/** A yes/no dialog. */
	public static @NotNull YesNo yesNo(@NotNull String title, @NotNull String message, @Nullable Icon icon) {
		YesNo yesNo = new YesNo(title, message);
		yesNo.icon = icon;
		return yesNo;
	}

	/** Sets the yes text. */
	@SuppressWarnings("unchecked")
	public T yesText(@NotNull String yesText) {
		this.yesText = yesText;
		return (T) this;
	}

	/** Sets the no text. */
	@SuppressWarnings("unchecked")
	public T noText(@NotNull String noText) {
		this.noText = noText;
		return (T) this;
	}

	/** Adds a "do not ask again" box. */
	@SuppressWarnings("unchecked")
	public T doNotAsk(@Nullable DoNotAskOption doNotAskOption) {
		this.doNotAskOption = doNotAskOption;
		return (T) this;
	}

	/** A yes/no dialog. */
	public static final class YesNo extends MessageDialogBuilder<YesNo> {

		private YesNo(String title, String message) {
			super(title, message);
		}

		/** Shows the dialog; returns whether yes was pressed. */
		public boolean ask(@Nullable Project project) {
			Object content = message;
			JCheckBox doNotAsk = null;
			if (doNotAskOption != null) {
				doNotAsk = new JCheckBox(doNotAskOption.getDoNotShowMessage());
				content = new Object[] { message, doNotAsk };
			}
			int choice = JOptionPane.showOptionDialog(null, content, title, JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, icon, new Object[] { yesText, noText }, yesText);
			int exitCode = choice == 0 ? Messages.YES : Messages.NO;
			if (doNotAskOption != null) {
				doNotAskOption.setToBeShown(!doNotAsk.isSelected(), exitCode);
			}
			return exitCode == Messages.YES;
		}
	}
}
