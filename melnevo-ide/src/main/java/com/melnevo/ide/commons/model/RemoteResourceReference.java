/*
 * An immutable value that names a file or folder at a code path in a project on a server,
 * optionally tied to a branch, with flags for whether it is a folder and whether it exists. Public
 * factories fix the folder flag and mark the resource existent; the string overloads parse the
 * path first. The with-methods and asAbsent never change an instance but build a new one, either
 * through the factories or straight through the constructor that Jackson also uses. Equality and
 * hashing cover all six fields.
 */
package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.text.ParseException;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A reference to a code file or folder in a Melnevo project.
 */
public final class RemoteResourceReference {

    /** The server URL. */
    @JsonProperty
    private final URI serverUrl;

    /** The Melnevo project ID. */
    @JsonProperty
    private final String melnevoProject;

    /**
     * The Melnevo branch, if set.
     */
    @JsonProperty
    private final @Nullable String branch;

    /** The path to the file or folder. */
    @JsonProperty
    private final CodePath codePath;

    /** Whether this reference is for a folder or a file. */
    @JsonProperty
    private final boolean folder;

    /** Whether this resource is existent or absent. */
    @JsonProperty
    private final boolean existent;

    /**
     * Builds an existent file reference; a null branch means no branch is set, while the other
     * arguments must be non-null or the constructor throws.
     */
    public static RemoteResourceReference forFile(URI serverUrl, String melnevoProject, @Nullable String branch,
                                                  CodePath codePath) {
        return new RemoteResourceReference(serverUrl, melnevoProject, branch, codePath, false, true);
    }

    public static RemoteResourceReference forFile(URI serverUrl, String melnevoProject, @Nullable String branch,
                                                  String codePath) {
        // CodePath.parse throws the checked ParseException, which is wrapped as an
        // IllegalArgumentException with the original as its cause, so callers of the string
        // overload need no checked handling.
        try {
            return forFile(serverUrl, melnevoProject, branch, CodePath.parse(codePath));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * This private overload exists so that asAbsent can pass false for the existent flag; the
     * public file factories always pass true.
     */
    private static RemoteResourceReference forFile(URI serverUrl, String melnevoProject, @Nullable String branch,
                                                   CodePath codePath,
                                                   boolean isExistent) {
        return new RemoteResourceReference(serverUrl, melnevoProject, branch, codePath, false, isExistent);
    }

    public static RemoteResourceReference forFolder(URI serverUrl, String melnevoProject, @Nullable String branch,
                                                    CodePath codePath) {
        return new RemoteResourceReference(serverUrl, melnevoProject, branch, codePath, true, true);
    }

    public static RemoteResourceReference forFolder(URI serverUrl, String melnevoProject, @Nullable String branch,
                                                    String codePath) {
        // Same parsing and wrapping as the string file factory, but the result has its folder flag
        // set.
        try {
            return forFolder(serverUrl, melnevoProject, branch, CodePath.parse(codePath));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Folder counterpart of the private file overload, likewise used only by asAbsent to set
     * existent to false.
     */
    private static RemoteResourceReference forFolder(URI serverUrl, String melnevoProject, @Nullable String branch,
                                                     CodePath codePath, boolean isExistent) {
        return new RemoteResourceReference(serverUrl, melnevoProject, branch, codePath, true, isExistent);
    }

    /**
     * Every factory and copy method ends here, and Jackson uses it for deserialization; a null
     * server URL, project or code path throws NullPointerException, while branch may stay null.
     */
    @JsonCreator
    private RemoteResourceReference(@JsonProperty URI serverUrl, @JsonProperty String melnevoProject,
                                    @JsonProperty @Nullable String branch, @JsonProperty CodePath codePath,
                                    @JsonProperty boolean folder, @JsonProperty boolean existent) {
        this.serverUrl = Objects.requireNonNull(serverUrl);
        this.melnevoProject = Objects.requireNonNull(melnevoProject);
        this.branch = branch;
        this.codePath = Objects.requireNonNull(codePath);
        this.folder = folder;
        this.existent = existent;
    }

    /**
     * Maintains the type but chooses a new branch.
     */
    public RemoteResourceReference withNewBranch(String newBranchName) {
        // This goes through the public factories, which set existent to true, so the existent flag
        // of this reference is not carried into the result; only the folder flag and the other
        // fields are kept.
        if (isFolder()) {
            return forFolder(this.getServerUrl(), this.getMelnevoProject(), newBranchName, this.getCodePath());
        } else {
            return forFile(this.getServerUrl(), this.getMelnevoProject(), newBranchName, this.getCodePath());
        }
    }

    /**
     * Maintains everything but the server, which is replaced by the given one.
     */
    public RemoteResourceReference withNewServerUrl(URI newServerUrl) {
        // Unlike withNewBranch, this calls the constructor directly, so both the folder and the
        // existent flags are copied as they are.
        return new RemoteResourceReference(newServerUrl, melnevoProject, branch, codePath, folder, existent);
    }

    /**
     * Maintains everything but the Melnevo project, which is replaced by the given one.
     */
    public RemoteResourceReference withNewMelnevoProject(String newMelnevoProject) {
        return new RemoteResourceReference(serverUrl, newMelnevoProject, branch, codePath, folder, existent);
    }

    /**
     * Maintains the type and resource but marks this one as absent.
     */
    public RemoteResourceReference asAbsent() {
        if (isFolder()) {
            // The Optional is unwrapped back to null so that an unset branch stays unset in the
            // copy instead of becoming some value.
            return forFolder(this.getServerUrl(), this.getMelnevoProject(), this.getBranch().orElse(null), this.getCodePath(), false);
        } else {
            return forFile(this.getServerUrl(), this.getMelnevoProject(), this.getBranch().orElse(null), this.getCodePath(), false);
        }
    }

    public URI getServerUrl() {
        return serverUrl;
    }

    public String getMelnevoProject() {
        return melnevoProject;
    }

    public Optional<String> getBranch() {
        return Optional.ofNullable(branch);
    }

    public CodePath getCodePath() {
        return codePath;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isExistent() {
        return existent;
    }

    /**
     * Derived from the single folder flag, so a reference is always exactly one of file or folder.
     */
    public boolean isFile() {
        return !isFolder();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        RemoteResourceReference that = (RemoteResourceReference) other;
        // All six fields take part, so a file and a folder at the same path are unequal, as are an
        // existent and an absent reference to the same resource.
        return Objects.equals(serverUrl, that.serverUrl) && Objects.equals(melnevoProject, that.melnevoProject)
                && Objects.equals(branch, that.branch) && Objects.equals(codePath, that.codePath)
                && folder == that.folder && existent == that.existent;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal references always give equal
        // hash codes.
        return Objects.hash(serverUrl, melnevoProject, branch, codePath, folder, existent);
    }

    @Override
    public String toString() {
        return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
