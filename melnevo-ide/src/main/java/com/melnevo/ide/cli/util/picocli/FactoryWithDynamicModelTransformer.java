package com.melnevo.ide.cli.util.picocli;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;

/** A {@link CommandLine.IFactory} that also handles the {@link DynamicModelTransformer} special case. */
public final class FactoryWithDynamicModelTransformer implements CommandLine.IFactory {

	private final CommandLine.IFactory next;
	private final @Nullable DynamicModelTransformer modelTransformer;

	/**
	 * @param next             the next factory to use if creation of the given class is not specially handled
	 * @param modelTransformer the model transformer to return when asked for it
	 */
	public FactoryWithDynamicModelTransformer(CommandLine.IFactory next,
			@Nullable DynamicModelTransformer modelTransformer) {
		this.next = Objects.requireNonNull(next);
		this.modelTransformer = modelTransformer;
	}

	@Override
	public <K> K create(Class<K> toCreate) throws Exception {
		// Only an exact class match is intercepted; every other type goes to the next factory.
		if (toCreate.equals(DynamicModelTransformer.class)) {
			// Returns null when no transformer was given, since casting null succeeds.
			return toCreate.cast(modelTransformer);
		}
		return next.create(toCreate);
	}
}
