// Stand-in for the maker's library class org.solmerio.engine.index.shared.PreCommitUploadData (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Files uploaded for a pre-commit analysis. As JSON a bare object from uniform path to file content, where null
 * marks a deleted file.
 */
public class PreCommitUploadData {

	/** Uniform path to content, null for a deleted file. */
	private final Map<String, @Nullable String> uniformPathToContent = new LinkedHashMap<>();

	/** Creates the data from changed file contents and deleted paths. */
	public PreCommitUploadData(Map<UniformPath, String> changedFiles, Collection<UniformPath> deletedFiles) {
		changedFiles.forEach((path, content) -> uniformPathToContent.put(path.toString(), content));
		deletedFiles.forEach(path -> uniformPathToContent.put(path.toString(), null));
	}

	/** Returns the map from uniform path to content (null for a deleted file). */
	@JsonValue
	public Map<String, @Nullable String> getUniformPathToContent() {
		return Collections.unmodifiableMap(uniformPathToContent);
	}
}
