/*
 * Turns the text of a .melnevo.toml file into an immutable object tree. parse builds a TOML mapper
 * that ignores unknown keys and wraps any Jackson failure in an IOException, so callers only
 * handle IOException. Jackson builds the objects through the annotated constructors, and a missing
 * version, server or project is replaced by a default, so those getters never return null. Server
 * and Project return their optional keys as Optional values, and Project turns its path string
 * into a CodePath while it is being read, so a malformed path makes parsing fail. Equality and
 * hashing compare every field.
 */
package com.melnevo.ide.config.toml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.melnevo.ide.config.path.CodePath;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.dataformat.toml.TomlMapper;

/** Represents a parsed {@code .melnevo.toml} file. */
public final class MelnevoTomlV1 {

  private final String version;

  private final boolean root;

  private final Server server;

  private final Project project;

  public MelnevoTomlV1(
      @JsonProperty("version") String version,
      @JsonProperty("root") boolean root,
      @JsonProperty("server") Server server,
      @JsonProperty("project") Project project) {
    // A missing version key defaults to "1.0", which passes the reader's "1." prefix check. A
    // version that is given is kept as written.
    this.version = version != null ? version : "1.0";
    // root is a primitive, so an absent key gives false.
    this.root = root;
    // Absent sections become empty sections whose getters return empty Optionals, so calls such as
    // getServer().getUrl() need no null checks.
    this.server = server != null ? server : Server.emptySection();
    this.project = project != null ? project : Project.emptySection();
  }

  /** The version of the parsed TOML file. Not optional! */
  public String getVersion() {
    return version;
  }

  /** Whether this TOML document is marked as the root of the configuration. Defaults to false. */
  public boolean isRoot() {
    return root;
  }

  public Server getServer() {
    return server;
  }

  public Project getProject() {
    return project;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (getClass() != other.getClass()) return false;
    MelnevoTomlV1 that = (MelnevoTomlV1) other;
    return Objects.equals(version, that.version)
        && root == that.root
        && Objects.equals(server, that.server)
        && Objects.equals(project, that.project);
  }

  @Override
  public int hashCode() {
    return Objects.hash(version, root, server, project);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .omitNullValues()
        .add("version", version)
        .add("root", root)
        .add("server", server)
        .add("project", project)
        .toString();
  }

  public static final class Server {

    /**
     * Null means the server table had no url key. Absolute-URL checks are left to the caller.
     */
    private final @Nullable URI url;

    @JsonCreator
    public Server(@JsonProperty("url") @Nullable URI url) {
      this.url = url;
    }

    private static Server emptySection() {
      return new Server(null);
    }

    public Optional<URI> getUrl() {
      return Optional.ofNullable(url);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (other == null) return false;
      if (getClass() != other.getClass()) return false;
      Server that = (Server) other;
      return Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
      return Objects.hash(url);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).omitNullValues().add("url", url).toString();
    }
  }

  public static final class Project {

    private final @Nullable String id;

    private final @Nullable String branch;

    private final @Nullable CodePath path;

    /**
     * Takes an already parsed CodePath for building instances in code. Jackson uses the private
     * creator below, which takes the raw TOML string.
     */
    public Project(@Nullable String id, @Nullable String branch, @Nullable CodePath path) {
      this.id = id;
      this.branch = branch;
      this.path = path;
    }

    @JsonCreator
    private Project(
        @JsonProperty("id") @Nullable String id,
        @JsonProperty("branch") @Nullable String branch,
        @JsonProperty("path") @Nullable String path)
        throws ParseException {
      this.id = id;
      this.branch = branch;
      // CodePath.parse skips one leading slash, so "/a/b" and "a/b" give equal paths. An invalid
      // escape throws ParseException and the whole parse fails.
      this.path = path == null ? null : CodePath.parse(path);
    }

    private static Project emptySection() {
      // The cast selects the CodePath overload, because a bare null would match both
      // three-argument constructors and not compile.
      return new Project(null, null, (CodePath) null);
    }

    public Optional<String> getId() {
      return Optional.ofNullable(id);
    }

    public Optional<String> getBranch() {
      return Optional.ofNullable(branch);
    }

    public Optional<CodePath> getPath() {
      return Optional.ofNullable(path);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (other == null) return false;
      if (getClass() != other.getClass()) return false;
      Project that = (Project) other;
      return Objects.equals(id, that.id)
          && Objects.equals(branch, that.branch)
          && Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, branch, path);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .omitNullValues()
          .add("id", id)
          .add("branch", branch)
          .add("path", path)
          .toString();
    }
  }

  /** Parses the given TOML content and returns a {@link MelnevoTomlV1}. */
  public static MelnevoTomlV1 parse(String toml) throws IOException {
    // With FAIL_ON_UNKNOWN_PROPERTIES off, keys this class does not declare are skipped instead of
    // rejected. A new mapper is built on every call.
    var mapper =
        TomlMapper.builder().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).build();
    try {
      return mapper.readValue(toml, MelnevoTomlV1.class);
    } catch (JacksonException e) {
      // The Jackson exception is kept as the cause, so callers can inspect it, for example to
      // report the path of an InvalidFormatException.
      throw new IOException(e);
    }
  }
}
