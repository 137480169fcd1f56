package com.melnevo.stub.eclipse;

import com.melnevo.stub.server.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jgit.api.Git;

/**
 * Stands in for the Eclipse IDE host (part of the host stand-in, not of the plug-in): starts the Melnevo server
 * stand-in on 127.0.0.1 (it prints each request it receives), makes a git working copy with a {@code .melnevo.toml}
 * pointing at it, and starts a real Equinox OSGi framework with the bundles of the class path as built: the Eclipse
 * platform (Maven Central), the plug-in {@code com.melnevo.ide} (melnevo-ide's {@code -eclipse.jar}) and the
 * stand-ins' bundle {@code com.melnevo.stub.eclipse}, and a fragment holding the host's application
 * ({@link HostApplication}), which runs the workbench and the plug-in's jobs on it. Run under Xvfb; see
 * stubs/eclipse/run-example.sh.
 */
public final class EclipseHostExample {

	/** Bundles installed into the framework (by symbolic-name prefix); the other entries stay on the class path. */
	private static final List<String> BUNDLE_PREFIXES = List.of("com.melnevo.ide", "com.melnevo.stub.eclipse",
			"org.eclipse.", "org.osgi.", "org.apache.felix.",
			"jakarta.inject", "jakarta.annotation", "javax.annotation", "com.ibm.icu", "org.apache.commons.commons-io", "bcpg", "bcprov", "bcutil", "org.tukaani.xz",
			"org.apache.commons.commons-codec");

	/** Jars without OSGi headers that the platform needs as bundles, with the version their packages get. */
	private static final Map<String, String> WRAPPED = Map.of("javax.inject-1.jar", "1.0.0", "batik-", "1.19.0",
			"xmlgraphics-commons-", "2.11.0", "xml-apis-ext-", "1.3.4");

	private EclipseHostExample() {
	}

	/** Arguments: the directory to work in (made fresh), the stand-in's data file. */
	public static void main(String[] args) throws Exception {
		Path work = Path.of(args[0]).toAbsolutePath();
		Path data = Path.of(args[1]).toAbsolutePath();
		deleteRecursively(work);
		Files.createDirectories(work);

		StubServer server = StubServer.start(0, data);
		server.echoRequestsTo(System.out);
		Path workingCopy = createWorkingCopy(work.resolve("demo"), server);

		List<String> bundles = new ArrayList<>();
		List<String> classPath = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = Path.of(entry).getFileName().toString();
			String symbolicName = symbolicName(entry);
			if (name.startsWith("org.eclipse.osgi-") || name.startsWith("org.eclipse.jgit")) {
				classPath.add(entry);
			} else if (name.matches("jna-(platform-)?5\\.1[4-9].*")) {
				bundles.add("reference:file:" + entry);
			} else if (name.startsWith("jna-")) {
				classPath.add(entry);
			} else if (symbolicName != null && BUNDLE_PREFIXES.stream().anyMatch(symbolicName::startsWith)) {
				String start = symbolicName.equals("org.apache.felix.scr") || symbolicName.equals("org.eclipse.equinox.event")
						|| symbolicName.equals("org.eclipse.equinox.common") ? "@2:start"
								: symbolicName.equals("org.eclipse.core.runtime") || symbolicName.equals("com.melnevo.ide") ? "@start"
										: "";
				bundles.add("reference:file:" + entry + start);
			} else if (WRAPPED.keySet().stream().anyMatch(name::startsWith)) {
				Path wrapped = wrap(work.resolve("wrapped"), entry, name);
				if (wrapped != null) {
					bundles.add("reference:file:" + wrapped);
				}
			} else {
				classPath.add(entry);
			}
		}
		bundles.add("reference:file:" + makeHostFragment(work.resolve("host"), classPath));
		bundles.add("reference:file:" + makeSvgCapabilityFragment(work.resolve("swt-svg")));

		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", String.join(",", bundles));
		properties.put("osgi.bundles.defaultStartLevel", "4");
		properties.put("osgi.install.area", work.resolve("install").toUri().toString());
		properties.put("osgi.configuration.area", work.resolve("configuration").toUri().toString());
		properties.put("osgi.instance.area", work.resolve("workspace").toUri().toString());
		properties.put("osgi.user.area", work.resolve("user").toUri().toString());
		properties.put("eclipse.application", "com.melnevo.ide.hostApplication");
		properties.put("osgi.noShutdown", "false");
		properties.put("eclipse.consoleLog", "true");
		properties.put(HostApplication.SERVER_URL_PROPERTY, server.getUrl().toString());
		properties.put(HostApplication.WORKING_COPY_PROPERTY, workingCopy.toString());
		properties.put(HostApplication.BROWSER_LOG_PROPERTY, work + "-browser.log");
		properties.put(HostApplication.SCREENSHOTS_PROPERTY, work.resolve("screenshots").toString());
		Path password = work.resolve("secure-storage-password");
		Files.writeString(password, "example-only");
		EclipseStarter.setInitialProperties(properties);
		Object result = EclipseStarter.run(new String[] { "-eclipse.password", password.toString(),
				"-eclipse.keyring", work.resolve("secure_storage").toString() }, null);
		server.stop();
		System.out.println("Host application ended with " + result);
		System.exit(Integer.valueOf(0).equals(result) ? 0 : 1);
	}

	/** Makes the git working copy: {@code .melnevo.toml} for the stand-in's project "demo" and three sources. */
	private static Path createWorkingCopy(Path dir, StubServer server) throws Exception {
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve(".melnevo.toml"),
				"version = \"1.0\"\nroot = true\n[server]\nurl = \"" + server.getUrl() + "\"\n[project]\nid = \"demo\"\n");
		Files.writeString(dir.resolve("src/Main.java"), """
				class Main {
					void run() {
						// TODO: use a logger
						System.out.println("run");
					}

					void stop() {
						// FIXME: stop the workers
					}
				}
				""");
		Files.writeString(dir.resolve("src/Util.java"), "import java.util.List;\nclass Util {}\n");
		Files.writeString(dir.resolve("src/Clean.java"), "class Clean {}\n");
		try (Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()) {
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com")
					.setSign(false).call();
		}
		return dir;
	}

	/** The host's fragment of the plug-in: the application and perspective that stand in for the IDE's. */
	private static Path makeHostFragment(Path dir, List<String> classPath) throws IOException {
		Files.createDirectories(dir.resolve("META-INF"));
		String exampleClasses = classPath.stream().filter(entry -> !entry.endsWith(".jar")
				&& Files.exists(Path.of(entry, HostApplication.class.getName().replace('.', '/') + ".class")))
				.findFirst().orElseThrow();
		Files.writeString(dir.resolve("META-INF/MANIFEST.MF"), """
				Manifest-Version: 1.0
				Bundle-ManifestVersion: 2
				Bundle-SymbolicName: com.melnevo.stub.eclipse.host;singleton:=true
				Bundle-Version: 1.0.0
				Fragment-Host: com.melnevo.ide
				Bundle-ClassPath: external:%s
				""".formatted(exampleClasses));
		Files.writeString(dir.resolve("fragment.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<?eclipse version="3.4"?>
				<fragment>
					<extension id="hostApplication" point="org.eclipse.core.runtime.applications">
						<application><run class="com.melnevo.stub.eclipse.HostApplication"/></application>
					</extension>
					<extension point="org.eclipse.ui.perspectives">
						<perspective id="com.melnevo.stub.eclipse.perspective" name="Host"
							class="com.melnevo.stub.eclipse.HostApplication$Perspective"/>
					</extension>
				</fragment>
				""");
		return dir;
	}

	/**
	 * A fragment of SWT that declares the SVG image capability the workbench bundles require; the SVG renderer
	 * fragment itself is not used (icons stay blank).
	 */
	private static Path makeSvgCapabilityFragment(Path dir) throws IOException {
		Files.createDirectories(dir.resolve("META-INF"));
		Files.writeString(dir.resolve("META-INF/MANIFEST.MF"), """
				Manifest-Version: 1.0
				Bundle-ManifestVersion: 2
				Bundle-SymbolicName: com.melnevo.stub.eclipse.swtsvg
				Bundle-Version: 1.0.0
				Fragment-Host: org.eclipse.swt
				Provide-Capability: eclipse.swt;image.format=svg
				""");
		return dir;
	}

	/** Wraps a plain jar as a directory bundle that exports all its packages with the given version. */
	private static Path wrap(Path wrappedDir, String jar, String name) throws IOException {
		String version = WRAPPED.entrySet().stream().filter(entry -> name.startsWith(entry.getKey()))
				.map(Map.Entry::getValue).findFirst().orElseThrow();
		Set<String> packages = new LinkedHashSet<>();
		try (JarFile jarFile = new JarFile(jar)) {
			jarFile.stream().map(entry -> entry.getName()).filter(entry -> entry.endsWith(".class"))
					.filter(entry -> entry.contains("/")).map(entry -> entry.substring(0, entry.lastIndexOf('/')))
					.filter(entry -> !entry.startsWith("META-INF")).forEach(entry -> packages.add(entry.replace('/', '.')));
		}
		if (packages.isEmpty()) {
			return null;
		}
		String symbolicName = name.replaceAll("(-[0-9].*)?\\.jar$", "");
		symbolicName = symbolicName.startsWith("batik-") ? "org.apache.batik." + symbolicName.substring(6) : symbolicName;
		Path dir = wrappedDir.resolve(symbolicName);
		Files.createDirectories(dir.resolve("META-INF"));
		StringBuilder exports = new StringBuilder();
		for (String exported : packages) {
			exports.append(exports.isEmpty() ? "" : ",").append(exported).append(";version=\"").append(version).append('"');
		}
		Files.writeString(dir.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: " + symbolicName + "\nBundle-Version: " + version + "\nBundle-ClassPath: external:"
				+ jar + "\nDynamicImport-Package: *\n" + wrapLines("Export-Package: " + exports) + "\n");
		return dir;
	}

	private static String wrapLines(String header) {
		StringBuilder result = new StringBuilder();
		byte[] bytes = header.getBytes();
		for (int i = 0; i < bytes.length; i += 60) {
			result.append(i == 0 ? "" : "\n ").append(new String(bytes, i, Math.min(60, bytes.length - i)));
		}
		return result.toString();
	}

	private static String symbolicName(String entry) throws IOException {
		if (!entry.endsWith(".jar")) {
			return null;
		}
		try (JarFile jar = new JarFile(entry)) {
			Manifest manifest = jar.getManifest();
			String value = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			return value == null ? null : value.split(";")[0].trim();
		}
	}

	private static void deleteRecursively(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> paths = Files.walk(dir)) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}
}
