// A stand-in for the Melnevo analysis server, written for tests and demos. Not the real server.
package com.melnevo.stub.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.stub.server.StubData.Finding;
import com.melnevo.stub.server.StubData.Project;
import com.melnevo.stub.server.StubState.BranchView;
import com.melnevo.stub.server.StubState.ErrorDetail;
import com.melnevo.stub.server.StubState.FindingsPage;
import com.melnevo.stub.server.StubState.Flag;
import com.melnevo.stub.server.StubState.PreCommitAnswer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes every HTTP request of the stand-in server. Requests must carry HTTP Basic credentials of a
 * user from the data file, otherwise the answer is 401 with {@code WWW-Authenticate: Basic
 * realm="Melnevo"}. API paths are {@code /api/v<major>.<minor>/<endpoint>} or {@code /api/<endpoint>};
 * the version segment only selects the JSON shape where the client's DTOs differ between versions
 * (projects, findings list, pre-commit results). Unknown routes get 404, known routes with another
 * method 405, unknown projects 404.
 */
final class ApiHandler implements HttpHandler {

	/**
	 * The health-check text. It never reports a valid license: the client's license check stays in
	 * force against the stand-in, and pre-commit requests through the real client end in its
	 * invalid-license message.
	 */
	static final String HEALTH_CHECK_TEXT = "Melnevo stand-in server: up\nLICENSE INVALID: this stand-in server has no license.\n";

	/** The client's test for a valid license; the health-check text must never match it. */
	private static final Pattern CLIENT_VALID_LICENSE_PATTERN = Pattern.compile(
			".*(LICENSE OK|License Warning: License will expire in less than).*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	static {
		if (CLIENT_VALID_LICENSE_PATTERN.matcher(HEALTH_CHECK_TEXT).matches()) {
			throw new AssertionError("The stand-in's health check must not report a valid license");
		}
	}

	private static final Pattern VERSION_SEGMENT = Pattern.compile("v(\\d+)\\.(\\d+)");

	/** Version assumed for unversioned paths: the newest shapes. */
	private static final int[] UNVERSIONED = {Integer.MAX_VALUE, 0};

	private static final ObjectMapper MAPPER = JsonMapper.builder().build();

	private final StubState state;

	/** When each started SAP system update ends, by update id. */
	private final Map<String, Long> sapUpdateEnds = new ConcurrentHashMap<>();
	private final Consumer<String> requestLog;

	ApiHandler(StubState state, Consumer<String> requestLog) {
		this.state = state;
		this.requestLog = requestLog;
	}

	/** An error answer; thrown anywhere in a handler method. */
	private static final class HttpError extends Exception {
		final int status;

		HttpError(int status, String message) {
			super(message, null, false, false);
			this.status = status;
		}
	}

	/** One parsed request. */
	private record Call(HttpExchange exchange, String method, String user, int[] version, List<String> segments,
			Map<String, List<String>> query) {

		String param(String name) {
			List<String> values = query.getOrDefault(name, List.of());
			return values.isEmpty() ? null : values.get(0);
		}

		boolean versionAtLeast(int major, int minor) {
			return version[0] > major || version[0] == major && version[1] >= minor;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String user = authenticatedUser(exchange);
			requestLog.accept(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " user=" + user);
			if (user == null) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Melnevo\"");
				sendText(exchange, 401, "Unauthorized");
				return;
			}
			try {
				route(parse(exchange, user));
			} catch (HttpError e) {
				sendText(exchange, e.status, e.getMessage());
			} catch (JsonProcessingException | IllegalArgumentException e) {
				sendText(exchange, 400, "Bad request: " + e.getMessage());
			} catch (RuntimeException e) {
				sendText(exchange, 500, "Stand-in server error: " + e);
			}
		}
	}

	private String authenticatedUser(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(6).strip()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String user = decoded.substring(0, colon);
		return state.authenticate(user, decoded.substring(colon + 1)) ? user : null;
	}

	private Call parse(HttpExchange exchange, String user) throws HttpError {
		String rawPath = exchange.getRequestURI().getRawPath();
		List<String> segments = new ArrayList<>();
		for (String raw : rawPath.split("/")) {
			if (!raw.isEmpty()) {
				segments.add(decodePathSegment(raw));
			}
		}
		if (segments.isEmpty() || !segments.get(0).equals("api")) {
			throw new HttpError(404, "Not found: " + rawPath);
		}
		segments.remove(0);
		int[] version = UNVERSIONED;
		if (!segments.isEmpty()) {
			Matcher matcher = VERSION_SEGMENT.matcher(segments.get(0));
			if (matcher.matches()) {
				version = new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
				segments.remove(0);
			}
		}
		return new Call(exchange, exchange.getRequestMethod(), user, version, segments,
				parseQuery(exchange.getRequestURI().getRawQuery()));
	}

	private static String decodePathSegment(String raw) {
		// URLDecoder turns '+' into a space, which is wrong in paths.
		return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static Map<String, List<String>> parseQuery(String rawQuery) {
		Map<String, List<String>> query = new LinkedHashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			query.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
		}
		return query;
	}

	private void route(Call call) throws IOException, HttpError {
		List<String> s = call.segments();
		String joined = String.join("/", s);
		switch (joined) {
			case "version" -> {
				requireMethod(call, "GET");
				version(call);
				return;
			}
			case "health-check" -> {
				requireMethod(call, "GET");
				sendText(call.exchange(), 200, HEALTH_CHECK_TEXT);
				return;
			}
			case "pre-commit/server-limits" -> {
				requireMethod(call, "GET");
				ObjectNode limits = MAPPER.createObjectNode();
				limits.put("fileCountLimit", state.data().limits().fileCountLimit());
				limits.put("fileSizeLimitInBytes", state.data().limits().fileSizeLimitInBytes());
				sendJson(call.exchange(), 200, limits);
				return;
			}
			case "projects" -> {
				requireMethod(call, "GET");
				projects(call);
				return;
			}
			default -> {
				if (sapSystem(call, s)) {
					return;
				}
				// project endpoints below
			}
		}
		if (s.size() < 3 || !s.get(0).equals("projects")) {
			throw new HttpError(404, "Unknown endpoint: " + call.exchange().getRequestURI().getRawPath());
		}
		String endpoint = String.join("/", s.subList(2, s.size()));
		Project project;
		switch (endpoint) {
			case "branches" -> {
				requireMethod(call, "GET");
				project = project(s.get(1));
				ObjectNode branches = MAPPER.createObjectNode();
				ArrayNode live = branches.putArray("liveBranches");
				state.liveBranches(project).forEach(live::add);
				sendJson(call.exchange(), 200, branches);
			}
			case "default-branch" -> {
				requireMethod(call, "GET");
				project = project(s.get(1));
				sendText(call.exchange(), 200, project.defaultBranch());
			}
			case "resource-type" -> {
				requireMethod(call, "GET");
				project = project(s.get(1));
				Optional<BranchView> view = state.branchView(project, branchOf(call.param("t")));
				String type = view.map(v -> state.resourceType(v, nullToEmpty(call.param("uniform-path"))))
						.orElse("UNKNOWN");
				sendText(call.exchange(), 200, type);
			}
			case "findings/list/with-count" -> {
				requireMethod(call, "GET");
				findings(call, project(s.get(1)));
			}
			case "findings/flagged", "findings/false-positive", "findings/tolerated" -> {
				requireMethod(call, "PUT");
				flag(call, project(s.get(1)), s.get(s.size() - 1));
			}
			case "finding-type-descriptors" -> {
				requireMethod(call, "POST");
				project = project(s.get(1));
				List<String> typeIds = MAPPER.readValue(body(call), new TypeReference<List<String>>() {
				});
				ArrayNode descriptions = MAPPER.createArrayNode();
				for (StubData.CheckDescription description : state.checkDescriptions(project, typeIds)) {
					descriptions.addObject().put("name", description.name()).put("description", description.description());
				}
				sendJson(call.exchange(), 200, descriptions);
			}
			case "pre-commit3" -> preCommit(call, project(s.get(1)));
			case "test-coverage/testwise/partitions" -> {
				requireMethod(call, "GET");
				project = project(s.get(1));
				ArrayNode partitions = MAPPER.createArrayNode();
				state.branchView(project, branchOf(call.param("t")))
						.ifPresent(view -> state.testData(view).testPartitions().keySet().forEach(partitions::add));
				sendJson(call.exchange(), 200, partitions);
			}
			case "impacted-tests" -> {
				requireMethod(call, "GET");
				impactedTests(call, project(s.get(1)));
			}
			case "tests/related-to" -> {
				requireMethod(call, "GET");
				relatedTests(call, project(s.get(1)));
			}
			case "auto-prefix-mappings" -> {
				requireMethod(call, "POST");
				project = project(s.get(1));
				List<String> paths = MAPPER.readValue(body(call), new TypeReference<List<String>>() {
				});
				ArrayNode mappings = MAPPER.createArrayNode();
				String projectId = project.id();
				Optional<BranchView> view = state.branchView(project, call.param("branch"));
				for (String path : paths) {
					// The project's file that the path names, or that ends with it, is the mapped one.
					view.flatMap(v -> v.files().stream().filter(file -> file.equals(path) || file.endsWith("/" + path))
							.findFirst()).ifPresent(file -> mappings.addObject().put("fullFilePath", file)
									.put("projectId", projectId).put("from", "").put("to", file.substring(0,
											file.length() - path.length())));
				}
				sendJson(call.exchange(), 200, mappings);
			}
			default -> {
				if (s.size() > 3 && s.get(2).equals("source-code-download")) {
					requireMethod(call, "GET");
					String path = String.join("/", s.subList(3, s.size()));
					String source = state.branchView(project(s.get(1)), branchOf(call.param("t")))
							.map(v -> v.baseData().sources().get(path)).orElse(null);
					if (source == null) {
						throw new HttpError(404, "No source of " + path);
					}
					sendText(call.exchange(), 200, source);
					return;
				}
				if (s.size() == 4 && s.get(2).equals("pre-commit3")) {
					requireMethod(call, "GET");
					project = project(s.get(1));
					sendPreCommitAnswer(call, state.poll(project, call.user(), s.get(3)));
					return;
				}
				throw new HttpError(404, "Unknown endpoint: " + call.exchange().getRequestURI().getRawPath());
			}
		}
	}

	/**
	 * The SAP system endpoints: the SAP system of a project, and updates of the SAP system's projects, each running
	 * for the {@code sapUpdateSeconds} of the project that names the system. Returns whether the call was one of them.
	 */
	private boolean sapSystem(Call call, List<String> s) throws IOException, HttpError {
		if (s.size() == 2 && s.get(0).equals("sap-system-id-by-project")) {
			requireMethod(call, "GET");
			String system = project(s.get(1)).sapSystemId();
			if (system == null) {
				throw new HttpError(404, "No SAP system for project " + s.get(1));
			}
			sendText(call.exchange(), 200, system);
			return true;
		}
		if (s.size() < 3 || !s.get(0).equals("sap-sysid-projects")) {
			return false;
		}
		int seconds = state.data().projects().stream().filter(project -> s.get(1).equals(project.sapSystemId()))
				.mapToInt(Project::sapUpdateSeconds).max().orElseThrow(() -> new HttpError(404, "Unknown SAP system"));
		if (s.size() == 3 && s.get(2).equals("update")) {
			requireMethod(call, "POST");
			String updateId = "update-" + sapUpdateEnds.size();
			sapUpdateEnds.put(updateId, System.currentTimeMillis() + seconds * 1000L);
			sendText(call.exchange(), 200, updateId);
			return true;
		}
		if (s.size() == 4 && s.get(2).equals("is-updating") && sapUpdateEnds.containsKey(s.get(3))) {
			requireMethod(call, "GET");
			sendText(call.exchange(), 200, Boolean.toString(System.currentTimeMillis() < sapUpdateEnds.get(s.get(3))));
			return true;
		}
		return false;
	}

	private static void requireMethod(Call call, String method) throws HttpError {
		if (!call.method().equalsIgnoreCase(method)) {
			call.exchange().getResponseHeaders().set("Allow", method);
			throw new HttpError(405, "Method not allowed: " + call.method());
		}
	}

	private Project project(String publicId) throws HttpError {
		return state.findProject(publicId).orElseThrow(() -> new HttpError(404, "Project '" + publicId + "' not found"));
	}

	private void version(Call call) throws IOException {
		ObjectNode info = MAPPER.createObjectNode();
		putVersion(info.putObject("minApiVersion"), state.data().apiVersion().minVersion());
		putVersion(info.putObject("maxApiVersion"), state.data().apiVersion().maxVersion());
		sendJson(call.exchange(), 200, info);
	}

	private static void putVersion(ObjectNode node, int[] version) {
		node.put("major", version[0]).put("minor", version[1]).put("patch", version[2]);
	}

	/** Before 7.1 each project has one {@code id}; from 7.1 on a list of {@code publicIds}. */
	private void projects(Call call) throws IOException {
		ArrayNode projects = MAPPER.createArrayNode();
		for (Project project : state.data().projects()) {
			ObjectNode node = projects.addObject().put("name", project.name());
			if (call.versionAtLeast(7, 1)) {
				ArrayNode ids = node.putArray("publicIds");
				project.publicIds().forEach(ids::add);
			} else {
				node.put("id", project.id());
			}
		}
		sendJson(call.exchange(), 200, projects);
	}

	/**
	 * The branch of a commit parameter {@code [branch:](HEAD|millis)[~n|^…]}, split at the last
	 * colon; {@code null} (= default branch) if there is none.
	 */
	static String branchOf(String commit) {
		if (commit == null || commit.isBlank()) {
			return null;
		}
		int colon = commit.lastIndexOf(':');
		return colon <= 0 ? null : commit.substring(0, colon);
	}

	/**
	 * An unknown branch gives an empty list (the client then asks for the branches itself).
	 * Before 2025.3 the answer is the {@code FindingsWithCount56} shape, from then on the paginated
	 * one whose {@code resultSize} is the count before cutting to {@code max}.
	 */
	private void findings(Call call, Project project) throws IOException, HttpError {
		boolean caseInsensitive = Boolean.parseBoolean(call.param("case-insensitive-path"));
		int max = Integer.MAX_VALUE;
		if (!Boolean.parseBoolean(call.param("all")) && call.param("max") != null) {
			try {
				max = Integer.parseInt(call.param("max"));
			} catch (NumberFormatException e) {
				throw new HttpError(400, "Invalid max: " + call.param("max"));
			}
		}
		Optional<BranchView> view = state.branchView(project, branchOf(call.param("t")));
		FindingsPage page = view.isPresent()
				? state.findings(view.get(), nullToEmpty(call.param("uniform-path")), caseInsensitive, max)
				: new FindingsPage(List.of(), 0, 0, 0);
		ObjectNode answer = MAPPER.createObjectNode();
		ArrayNode findings = answer.putArray("findings");
		page.findings().forEach(finding -> findings.add(toJson(finding)));
		if (call.versionAtLeast(2025, 3)) {
			answer.put("resultSize", page.resultSize());
			answer.put("nonExcludedFindingsCount", page.resultSize());
			answer.put("toleratedFindingsCount", page.toleratedCount());
			answer.put("falsePositivesCounts", page.falsePositiveCount());
		} else {
			answer.put("nonBlacklistedFindingsCount", page.resultSize());
			answer.put("toleratedFindingsCount", page.toleratedCount());
			answer.put("falsePositivesCount", page.falsePositiveCount());
		}
		sendJson(call.exchange(), 200, answer);
	}

	/** A finding in the client's {@code TrackedFinding67} shape. */
	private static ObjectNode toJson(Finding finding) {
		ObjectNode node = MAPPER.createObjectNode();
		node.put("id", finding.id());
		node.put("typeId", finding.typeId());
		node.put("groupName", finding.group());
		node.put("categoryName", finding.category());
		node.put("message", finding.message());
		node.put("assessment", finding.assessment());
		node.putObject("birth").put("branchName", finding.birthBranch()).put("timestamp", finding.birthTimestamp());
		node.putNull("death");
		node.putObject("location").put("uniformPath", finding.path()).put("rawStartLine", finding.startLine())
				.put("rawEndLine", finding.endLine());
		node.putArray("secondaryLocations");
		node.putArray("siblingLocations");
		return node;
	}

	/**
	 * Flags findings: {@code .../findings/flagged?type=FALSE_POSITIVE|TOLERATION} or the older
	 * {@code .../findings/false-positive} and {@code .../findings/tolerated}; {@code operation=add}
	 * (default) or {@code remove}. 404 if a finding is not on the branch, 400 "Rationale is required"
	 * if the data demands one and it is blank, else 204.
	 */
	private void flag(Call call, Project project, String kind) throws IOException, HttpError {
		String type = switch (kind) {
			case "false-positive" -> "FALSE_POSITIVE";
			case "tolerated" -> "TOLERATION";
			default -> call.param("type");
		};
		if (!"FALSE_POSITIVE".equals(type) && !"TOLERATION".equals(type)) {
			throw new HttpError(400, "Invalid flag type: " + type);
		}
		String operation = call.param("operation") == null ? "add" : call.param("operation");
		if (!operation.equals("add") && !operation.equals("remove")) {
			throw new HttpError(400, "Invalid operation: " + operation);
		}
		JsonNode request = MAPPER.readTree(body(call));
		JsonNode info = request == null ? MAPPER.missingNode() : request.path("blacklistInfo");
		Set<String> ids = new LinkedHashSet<>();
		if (info.hasNonNull("findingId")) {
			ids.add(info.get("findingId").asText());
		}
		if (request != null) {
			request.path("findingIds").forEach(id -> ids.add(id.asText()));
		}
		Optional<BranchView> view = state.branchView(project, branchOf(call.param("t")));
		if (view.isEmpty() || ids.isEmpty()
				|| !view.get().findings().stream().map(Finding::id).toList().containsAll(ids)) {
			throw new HttpError(404, "Finding not found: " + ids);
		}
		String rationale = info.path("rationale").asText("");
		if (operation.equals("add") && state.data().requireFlagRationale() && rationale.isBlank()) {
			throw new HttpError(400, "Rationale is required");
		}
		String flagUser = info.hasNonNull("user") ? info.get("user").asText() : call.user();
		long timestamp = info.path("timestamp").asLong(System.currentTimeMillis());
		if (!state.flag(view.get(), ids, operation.equals("add"), new Flag(type, rationale, flagUser, timestamp))) {
			throw new HttpError(404, "Finding not found: " + ids);
		}
		sendEmpty(call.exchange(), 204);
	}

	/** PUT uploads (token answer), DELETE drops the user's pre-commit branch. */
	private void preCommit(Call call, Project project) throws IOException, HttpError {
		if (call.method().equalsIgnoreCase("PUT")) {
			Map<String, String> uploads = MAPPER.readValue(body(call), new TypeReference<LinkedHashMap<String, String>>() {
			});
			if (uploads == null) {
				throw new HttpError(400, "Upload body must be a JSON object of uniform path to content");
			}
			sendPreCommitAnswer(call, state.upload(project, call.user(), call.param("branch"), uploads,
					Boolean.parseBoolean(call.param("reset"))));
		} else if (call.method().equalsIgnoreCase("DELETE")) {
			state.clearPreCommitBranch(project, call.user(), call.param("branch"));
			sendEmpty(call.exchange(), 204);
		} else {
			call.exchange().getResponseHeaders().set("Allow", "PUT, DELETE");
			throw new HttpError(405, "Method not allowed: " + call.method());
		}
	}

	/**
	 * Before 8.7 the {@code PreCommit3Result67} shape (one {@code error} string, filled only with
	 * errors that invalidate the results), from 8.7 on the {@code PreCommit3Result87} shape with
	 * {@code detailedErrors}.
	 */
	private void sendPreCommitAnswer(Call call, PreCommitAnswer answer) throws IOException {
		ObjectNode node = MAPPER.createObjectNode();
		node.put("token", answer.token());
		if (call.versionAtLeast(8, 7)) {
			if (answer.errors() == null) {
				node.putNull("detailedErrors");
			} else {
				ArrayNode errors = node.putArray("detailedErrors");
				for (ErrorDetail error : answer.errors()) {
					errors.addObject().put("type", error.type()).put("message", error.message())
							.put("affectedUniformPath", error.affectedUniformPath())
							.put("resultsInvalid", error.resultsInvalid());
				}
			}
		} else {
			List<String> messages = answer.errors() == null ? List.of()
					: answer.errors().stream().filter(ErrorDetail::resultsInvalid).map(ErrorDetail::message).toList();
			node.put("error", messages.isEmpty() ? null : String.join("\n", messages));
		}
		if (answer.findings() == null) {
			node.putNull("findings");
		} else {
			ArrayNode findings = node.putArray("findings");
			answer.findings().forEach(finding -> findings.add(toJson(finding)));
		}
		sendJson(call.exchange(), 200, node);
	}

	/** The tests of the requested partitions on the branch of {@code end}, in data order, without repeats. */
	private void impactedTests(Call call, Project project) throws IOException, HttpError {
		List<String> partitions = call.query().getOrDefault("partitions", List.of());
		if (partitions.isEmpty()) {
			throw new HttpError(400, "At least one partition must be given");
		}
		Set<String> tests = new LinkedHashSet<>();
		Optional<BranchView> view = state.branchView(project, branchOf(call.param("end")));
		if (view.isPresent()) {
			for (Map.Entry<String, List<String>> partition : state.testData(view.get()).testPartitions().entrySet()) {
				if (partitions.contains(partition.getKey())) {
					tests.addAll(partition.getValue());
				}
			}
		}
		ArrayNode answer = MAPPER.createArrayNode();
		tests.forEach(test -> answer.addObject().put("uniformPath", test));
		sendJson(call.exchange(), 200, answer);
	}

	/** The related tests of the branch of {@code end}, cut to {@code limit} if given. */
	private void relatedTests(Call call, Project project) throws IOException, HttpError {
		int limit = Integer.MAX_VALUE;
		if (call.param("limit") != null) {
			try {
				limit = Math.max(0, Integer.parseInt(call.param("limit")));
			} catch (NumberFormatException e) {
				throw new HttpError(400, "Invalid limit: " + call.param("limit"));
			}
		}
		List<String> tests = state.branchView(project, branchOf(call.param("end")))
				.map(view -> state.testData(view).relatedTests()).orElse(List.of());
		ObjectNode answer = MAPPER.createObjectNode();
		ArrayNode matching = answer.putArray("matchingTestImplementations");
		tests.stream().limit(limit).forEach(test -> matching.addObject().put("testImplementation", test));
		sendJson(call.exchange(), 200, answer);
	}

	private static String body(Call call) throws IOException {
		try (InputStream in = call.exchange().getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	private static void sendJson(HttpExchange exchange, int status, JsonNode node) throws IOException {
		send(exchange, status, "application/json; charset=UTF-8", MAPPER.writeValueAsBytes(node));
	}

	private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendEmpty(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
