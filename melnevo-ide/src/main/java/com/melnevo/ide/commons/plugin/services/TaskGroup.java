package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Identifies a group of tasks, of which a {@link ITaskExecutor} runs at most one at a time. The group is defined by the
 * task's class and an optional token.
 *
 * @param <T> the type of the token.
 */
public final class TaskGroup<T> {

	private final Class<?> taskClass;

	private final @Nullable T token;

	/**
	 * Creates the group.
	 *
	 * @param taskClass the class of the tasks in this group.
	 * @param token     an optional token which further discriminates between groups of the same task class.
	 */
	public TaskGroup(Class<?> taskClass, @Nullable T token) {
		this.taskClass = Objects.requireNonNull(taskClass);
		this.token = token;
	}

	/** Returns the token which discriminates between groups of the same task class, if any. */
	public @Nullable T getToken() {
		return token;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof TaskGroup)) {
			return false;
		}
		TaskGroup<?> that = (TaskGroup<?>) other;
		return taskClass.equals(that.taskClass) && Objects.equals(token, that.token);
	}

	@Override
	public int hashCode() {
		return Objects.hash(taskClass, token);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
