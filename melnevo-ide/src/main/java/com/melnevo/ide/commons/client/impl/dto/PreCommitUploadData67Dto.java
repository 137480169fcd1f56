package com.melnevo.ide.commons.client.impl.dto;

import com.fasterxml.jackson.annotation.JsonValue;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.config.path.CodePath;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A map of uniform paths to content. This is marked as Nullable because the contents might be unmodified and thus not
 * present.
 *
 */
public record PreCommitUploadData67Dto(@JsonValue Map<String, @Nullable String> uniformPathToContent) {
    /**
     * Null contents are copied over as null entries rather than dropped.
     */
    public static PreCommitUploadData67Dto fromUploadData(Map<CodePath, @Nullable String> uploadData) {
        Map<String, @Nullable String> uniformPathToContent = new HashMap<>();
        for (Map.Entry<CodePath, @Nullable String> upload : uploadData.entrySet()) {
            // If two code paths map to the same uniform path, the HashMap keeps only the one put
            // last in iteration order.
            uniformPathToContent.put(Uris.asUniformPath(upload.getKey()), upload.getValue());
        }
        return new PreCommitUploadData67Dto(uniformPathToContent);
    }

    /**
     * Serializes the record as the bare map, keyed by uniform path, with no wrapping field.
     */
    @JsonValue
    @Override
    public Map<String, @Nullable String> uniformPathToContent() {
        return uniformPathToContent;
    }
}
