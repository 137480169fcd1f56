/*
 * Prints a fixed license notice pointing to a legal folder located relative to where the running
 * code was loaded from. When that location can't be worked out, it uses generic wording instead.
 */
package com.melnevo.ide.cli.commands;

import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

/**
 * Shows license information.
 */
@CommandLine.Command(name = "license", aliases = "licence", description = "Display license information for ${ROOT-COMMAND-NAME} and exit.", mixinStandardHelpOptions = true)
public class LicenseSubcommand implements Callable<Integer> {

	private static final Logger LOGGER = LogManager.getLogger();

	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	@Override
	public Integer call() {
		LOGGER.traceEntry();
		// The description, help and version options are mixed in on this command itself, because
		// it is also run standalone by the license strategy.
		LOGGER.debug("Executing '{}' subcommand", spec.name());
		PrintWriter out = spec.commandLine().getOut();
		out.print(getLicenseInfo());
		out.flush();
		return LOGGER.traceExit(0);
	}

	private static String getLicenseInfo() {
		// A resolved path appears in quotes, such as '/opt/tool/legal', and otherwise the folder
		// is described in words.
		String legalFolderText = getLegalFolder().map(folder -> String.format("'%s'", folder)).orElse("the 'legal/' folder in your installation directory");
		return """
				The command-line client for Melnevo is licensed under the Apache 2.0 License.
				
				See %s for a full list of included libraries and their licenses.
				
				Refer to <https://docs.melnevo.com/reference/cli/melnevo-dev/#license> for further information.
				""".formatted(legalFolderText);
	}

	private static Optional<Path> getLegalFolder() {
		CodeSource codeSource = RootCommand.class.getProtectionDomain().getCodeSource();
		// A missing code source or location leaves the generic wording.
		if (codeSource == null) {
			return Optional.empty();
		}
		URL codeLocation = codeSource.getLocation();
		if (codeLocation == null) {
			return Optional.empty();
		}
		try {
			Path jarFile = Paths.get(codeLocation.toURI());
			// Goes two levels up from the code location, so /opt/tool/lib/app.jar gives root
			// /opt/tool and folder /opt/tool/legal.
			Path installRoot = jarFile.getParent().getParent();
			Path legalDir = installRoot.resolve("legal");
			return Optional.of(legalDir.toAbsolutePath());
		} catch (URISyntaxException e) {
			LOGGER.catching(e);
			return Optional.empty();
		}
	}
}
