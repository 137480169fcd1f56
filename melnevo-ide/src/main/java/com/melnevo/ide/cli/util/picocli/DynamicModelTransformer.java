package com.melnevo.ide.cli.util.picocli;

import picocli.CommandLine;

/**
 * A model transformer that can be provided from the outside. Instances of this need to be instantiated using the
 * {@link DynamicModelTransformer} as their {@link Class} reference.
 */
public interface DynamicModelTransformer extends CommandLine.IModelTransformer {
}
