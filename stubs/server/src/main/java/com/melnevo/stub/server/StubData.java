// A stand-in for the Melnevo analysis server, written for tests and demos. Not the real server.
package com.melnevo.stub.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The fixed part of the stand-in server's state, read from a JSON data file: API versions, users,
 * pre-commit settings and the projects with their branches, files, findings, check descriptions and
 * test data. All records are immutable; missing optional values get defaults in the compact
 * constructors, and {@link #validate()} rejects inconsistent data with an
 * {@link IllegalArgumentException}.
 *
 * <p>
 * Example (see {@code stubs/server/example-data.json} for a complete file):
 * </p>
 *
 * <pre>
 * {
 *   "apiVersion": {"min": "6.7.0", "max": "2026.5.0"},
 *   "users": {"alice": "s3cret"},
 *   "limits": {"fileCountLimit": 1000, "fileSizeLimitInBytes": 1048576},
 *   "preCommit": {"pendingPolls": 0, "excludedPatterns": ["**&#47;generated/**"]},
 *   "requireFlagRationale": true,
 *   "projects": [ {
 *     "id": "demo", "name": "Demo", "aliases": ["demo-alias"], "defaultBranch": "main",
 *     "checkDescriptions": [ {"typeId": "demo.todo", "name": "Open tasks", "description": "..."} ],
 *     "branches": {
 *       "main": {
 *         "files": ["src/Main.java", "README.md"],
 *         "findings": [ {"id": "F-1", "path": "src/Main.java", "startLine": 3, "endLine": 3,
 *                        "message": "Open task: TODO", "assessment": "YELLOW", "category": "Documentation",
 *                        "group": "Open tasks", "typeId": "stub.todo"} ],
 *         "testPartitions": {"unit": ["src/test/MainTest.java#testRun"]},
 *         "relatedTests": ["src/test/MainTest.java#testRun"]
 *       } } } ]
 * }
 * </pre>
 *
 * <p>
 * Unknown keys are rejected, except {@code "_comment"} at the top level.
 * </p>
 */
@JsonIgnoreProperties({"_comment"})
public record StubData(
		ApiVersions apiVersion,
		Map<String, String> users,
		Limits limits,
		PreCommitSettings preCommit,
		boolean requireFlagRationale,
		List<Project> projects) {

	/** Birth timestamp of data findings that name none (2026-01-01T00:00:00Z). */
	public static final long DEFAULT_BIRTH_TIMESTAMP = 1767225600000L;

	private static final ObjectMapper MAPPER = JsonMapper.builder()
			.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.serializationInclusion(JsonInclude.Include.ALWAYS)
			.build();

	/** Fills in defaults and copies the collections. */
	public StubData {
		apiVersion = Objects.requireNonNullElse(apiVersion, new ApiVersions(null, null));
		users = Map.copyOf(Objects.requireNonNullElse(users, Map.of()));
		limits = Objects.requireNonNullElse(limits, new Limits(null, null));
		preCommit = Objects.requireNonNullElse(preCommit, new PreCommitSettings(null, null));
		projects = List.copyOf(Objects.requireNonNullElse(projects, List.of()));
	}

	/** Reads and validates the data file. */
	public static StubData load(Path dataFile) throws IOException {
		return MAPPER.readValue(dataFile.toFile(), StubData.class).validate();
	}

	/** Parses and validates data given as JSON text. */
	public static StubData parse(String json) throws IOException {
		return MAPPER.readValue(json, StubData.class).validate();
	}

	/**
	 * Checks the cross references: unique project ids and aliases, a default branch that exists,
	 * RED/YELLOW assessments, unique finding ids per branch, valid version strings.
	 *
	 * @return this data
	 */
	public StubData validate() {
		apiVersion.minVersion();
		apiVersion.maxVersion();
		Set<String> publicIds = new HashSet<>();
		for (Project project : projects) {
			for (String publicId : project.publicIds()) {
				require(publicIds.add(publicId), "Duplicate project id or alias: " + publicId);
			}
			require(project.branches().containsKey(project.defaultBranch()),
					"Project " + project.id() + ": default branch " + project.defaultBranch() + " is not among its branches");
			for (Map.Entry<String, Branch> branch : project.branches().entrySet()) {
				require(!branch.getKey().startsWith(StubState.PRE_COMMIT_PREFIX),
						"Project " + project.id() + ": branch names must not start with " + StubState.PRE_COMMIT_PREFIX);
				Set<String> findingIds = new HashSet<>();
				for (Finding finding : branch.getValue().findings()) {
					String where = "Project " + project.id() + ", branch " + branch.getKey() + ", finding " + finding.id();
					require(findingIds.add(finding.id()), where + ": duplicate id");
					require("RED".equals(finding.assessment()) || "YELLOW".equals(finding.assessment()),
							where + ": assessment must be RED or YELLOW");
					require(!finding.path().isEmpty(), where + ": path is missing");
				}
			}
		}
		return this;
	}

	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException("Invalid stand-in data: " + message);
		}
	}

	/** Strips a leading and a trailing slash: {@code "/src/"} becomes {@code "src"}. */
	static String normalizePath(String path) {
		String result = Objects.requireNonNullElse(path, "").strip();
		while (result.startsWith("/")) {
			result = result.substring(1);
		}
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** The range of API versions the server reports, as {@code "major.minor.patch"} strings. */
	public record ApiVersions(String min, String max) {

		/** Defaults: 6.7.0 to 2026.5.0. */
		public ApiVersions {
			min = Objects.requireNonNullElse(min, "6.7.0");
			max = Objects.requireNonNullElse(max, "2026.5.0");
		}

		int[] minVersion() {
			return parseVersion(min);
		}

		int[] maxVersion() {
			return parseVersion(max);
		}

		private static int[] parseVersion(String version) {
			String[] parts = version.split("\\.");
			require(parts.length >= 2 && parts.length <= 3, "version must be major.minor[.patch]: " + version);
			try {
				return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
						parts.length == 3 ? Integer.parseInt(parts[2]) : 0};
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid stand-in data: version must be numeric: " + version, e);
			}
		}
	}

	/** The pre-commit limits reported to clients and applied to uploads. */
	public record Limits(Integer fileCountLimit, Integer fileSizeLimitInBytes) {

		/** Defaults: 1000 files, 1 MiB per file. */
		public Limits {
			fileCountLimit = Objects.requireNonNullElse(fileCountLimit, 1000);
			fileSizeLimitInBytes = Objects.requireNonNullElse(fileSizeLimitInBytes, 1024 * 1024);
		}
	}

	/**
	 * Pre-commit behaviour: how many polls answer "still running" before the result, and glob
	 * patterns (on uniform paths) of files the "project configuration" excludes from analysis.
	 */
	public record PreCommitSettings(Integer pendingPolls, List<String> excludedPatterns) {

		/** Defaults: results on the first poll, nothing excluded. */
		public PreCommitSettings {
			pendingPolls = Math.max(0, Objects.requireNonNullElse(pendingPolls, 0));
			excludedPatterns = List.copyOf(Objects.requireNonNullElse(excludedPatterns, List.of()));
		}
	}

	/**
	 * A project, addressed by its {@code id} or any of its {@code aliases} (its public ids).
	 */
	public record Project(
			String id,
			String name,
			List<String> aliases,
			String defaultBranch,
			Map<String, Branch> branches,
			List<CheckDescription> checkDescriptions,
			String sapSystemId,
			int sapUpdateSeconds) {

		/**
		 * Defaults: name = id, no aliases, default branch "main", no check descriptions, no SAP system (an update of
		 * its projects takes {@code sapUpdateSeconds}).
		 */
		public Project {
			Objects.requireNonNull(id, "project id");
			name = Objects.requireNonNullElse(name, id);
			aliases = List.copyOf(Objects.requireNonNullElse(aliases, List.of()));
			defaultBranch = Objects.requireNonNullElse(defaultBranch, "main");
			branches = branches == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(branches));
			checkDescriptions = List.copyOf(Objects.requireNonNullElse(checkDescriptions, List.of()));
		}

		/** The id followed by the aliases. */
		public List<String> publicIds() {
			List<String> ids = new ArrayList<>();
			ids.add(id);
			ids.addAll(aliases);
			return ids;
		}
	}

	/**
	 * A live branch: the files that exist on it, its findings and its test data (coverage
	 * partitions with the tests each one reports as impacted, and the tests reported as related).
	 */
	public record Branch(
			List<String> files,
			List<Finding> findings,
			Map<String, List<String>> testPartitions,
			List<String> relatedTests,
			Map<String, String> sources) {

		/** Defaults: everything empty, the files' {@code sources} too. Paths lose leading/trailing slashes. */
		public Branch {
			files = Objects.requireNonNullElse(files, List.<String>of()).stream().map(StubData::normalizePath).toList();
			findings = List.copyOf(Objects.requireNonNullElse(findings, List.of()));
			testPartitions = testPartitions == null ? Map.of()
					: Collections.unmodifiableMap(new LinkedHashMap<>(testPartitions));
			relatedTests = List.copyOf(Objects.requireNonNullElse(relatedTests, List.of()));
			sources = Map.copyOf(Objects.requireNonNullElse(sources, Map.of()));
		}
	}

	/**
	 * A finding. Lines are 1-based and inclusive (0 = whole file). {@code birthBranch} and
	 * {@code birthTimestamp} default to the branch the finding is listed on and
	 * {@link #DEFAULT_BIRTH_TIMESTAMP}.
	 */
	public record Finding(
			String id,
			String path,
			int startLine,
			int endLine,
			String message,
			String assessment,
			String category,
			String group,
			String typeId,
			String birthBranch,
			Long birthTimestamp) {

		/** Defaults for the descriptive fields; the path is normalised. */
		public Finding {
			Objects.requireNonNull(id, "finding id");
			path = normalizePath(path);
			endLine = endLine < startLine ? startLine : endLine;
			message = Objects.requireNonNullElse(message, "");
			assessment = Objects.requireNonNullElse(assessment, "YELLOW");
			category = Objects.requireNonNullElse(category, "General");
			group = Objects.requireNonNullElse(group, "General");
			typeId = Objects.requireNonNullElse(typeId, "stub.generic");
			birthTimestamp = Objects.requireNonNullElse(birthTimestamp, DEFAULT_BIRTH_TIMESTAMP);
		}

		/** This finding with the given birth branch if it has none yet. */
		Finding bornOn(String branch) {
			return birthBranch != null ? this : new Finding(id, path, startLine, endLine, message, assessment,
					category, group, typeId, branch, birthTimestamp);
		}
	}

	/** A check description, returned for the findings of type {@code typeId}. */
	public record CheckDescription(String typeId, String name, String description) {

		/** Defaults: name = typeId, empty description. */
		public CheckDescription {
			Objects.requireNonNull(typeId, "check description typeId");
			name = Objects.requireNonNullElse(name, typeId);
			description = Objects.requireNonNullElse(description, "");
		}
	}
}
