/*
 * Stand-in for the IntelliJ Platform class com.intellij.notification.Notification, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A notification; {@link #notify(Project)} shows it (the stand-in collects it in {@link NotificationGroupManager}). */
public class Notification {

	private final String groupId;
	private final String title;
	private final String content;
	private final NotificationType type;
	private final List<AnAction> actions = new ArrayList<>();
	private @Nullable Icon icon;
	private @Nullable String doNotAskId;
	private @Nullable String doNotAskDisplayName;
	private boolean balloonHidden;

	/** Creates a notification. */
	public Notification(@NotNull String groupId, @NotNull String title, @NotNull String content,
			@NotNull NotificationType type) {
		this.groupId = Objects.requireNonNull(groupId);
		this.title = Objects.requireNonNull(title);
		this.content = Objects.requireNonNull(content);
		this.type = Objects.requireNonNull(type);
	}

	/** Adds a link action. */
	public @NotNull Notification addAction(@NotNull AnAction action) {
		actions.add(Objects.requireNonNull(action));
		return this;
	}

	/** Sets the icon. */
	public @NotNull Notification setIcon(@Nullable Icon icon) {
		this.icon = icon;
		return this;
	}

	/** Offers a "do not ask again" option kept under the id. */
	public @NotNull Notification configureDoNotAskOption(@NotNull String id, @NotNull String displayName) {
		this.doNotAskId = id;
		this.doNotAskDisplayName = displayName;
		return this;
	}

	/** Hides the balloon. */
	public void hideBalloon() {
		balloonHidden = true;
	}

	/** Shows the notification for the project (or application-wide). */
	public void notify(@Nullable Project project) {
		NotificationGroupManager.getInstance().shown(this);
	}

	/** The group id. */
	public @NotNull String getGroupId() {
		return groupId;
	}

	/** The title. */
	public @NotNull String getTitle() {
		return title;
	}

	/** The content. */
	public @NotNull String getContent() {
		return content;
	}

	/** The type. */
	public @NotNull NotificationType getType() {
		return type;
	}

	/** The link actions. */
	public @NotNull List<AnAction> getActions() {
		return List.copyOf(actions);
	}

	/** The icon. */
	public @Nullable Icon getIcon() {
		return icon;
	}

	/** The "do not ask again" id. */
	public @Nullable String getDoNotAskId() {
		return doNotAskId;
	}

	/** The "do not ask again" label. */
	public @Nullable String getDoNotAskDisplayName() {
		return doNotAskDisplayName;
	}

	/** Whether the balloon was hidden. */
	public boolean isBalloonHidden() {
		return balloonHidden;
	}

	@Override
	public String toString() {
		return type + " [" + groupId + "] " + title + ": " + content;
	}
}
