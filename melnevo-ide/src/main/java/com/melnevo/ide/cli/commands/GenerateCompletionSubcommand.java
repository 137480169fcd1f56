/*
 * Writes picocli's bash completion script for the root command to this command's output. Before
 * writing, it splices in a block so that file names complete under zsh. The block goes right after
 * the line where the generated script collects file candidates.
 */
package com.melnevo.ide.cli.commands;

import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

import picocli.AutoComplete;
import picocli.CommandLine;

/**
 * Generates a script for tab-completing command-line arguments.
 * <p>
 * Our custom implementation of this subcommand adds a fix to make file completions work in zsh.
 */
@CommandLine.Command(name = "generate-completion", description = "Generate bash/zsh completion script for ${ROOT-COMMAND-NAME}.")
public class GenerateCompletionSubcommand extends AutoComplete.GenerateCompletion {

	private static final Logger LOGGER = LogManager.getLogger();

	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	/**
	 * Under zsh it offers the compgen file matches through compadd, one per output line, and
	 * returns before the generic bash handling runs.
	 */
	private static final String ZSH_COMPLETION_FIX = """
			if [ -n "$ZSH_VERSION" ]; then
			  local file_cands=$(compgen -f -- "${curr_word}")
			  if [ -n "$file_cands" ]; then
			    compadd -f -- ${(f)file_cands}
			  fi
			  return 0
			fi""";
	/**
	 * Must match the generated text exactly, or patch fails with IllegalArgumentException.
	 */
	private static final String ZSH_COMPLETION_FIX_TARGET_LINE = "positionals=$( compgen -f -- \"${curr_word}\" ) # files";

	@Override
	public void run() {
		LOGGER.traceEntry();
		try {
			LOGGER.debug("Executing '{}' subcommand", (Supplier<?>) () -> getClass().getAnnotation(CommandLine.Command.class).name());
			String script = AutoComplete.bash(spec.root().name(), spec.root().commandLine());
			String patchedScript = patch(script, "ZSH FILE COMPLETION FIX", ZSH_COMPLETION_FIX_TARGET_LINE, ZSH_COMPLETION_FIX);
			spec.commandLine().getOut().println(patchedScript);
			spec.commandLine().getOut().flush();
			LOGGER.traceExit();
		} catch (RuntimeException e) {
			throw LOGGER.throwing(e);
		}
	}

	private static String patch(String script, String patchName, String targetLine, String replacement) {
		Preconditions.checkArgument(script.contains(targetLine), "Could not locate target limne for %s patch", patchName);
		String namedReplacement = "# --- %s ---\n%s\n# --- END %s---\n".formatted(patchName, replacement, patchName);
		// The lookbehind matches the empty spot just after the target line and its newline, so the
		// block is inserted without removing anything. quote and quoteReplacement keep $, braces
		// and backslashes literal.
		return script.replaceAll("(?<=%s\n)".formatted(Pattern.quote(targetLine)), Matcher.quoteReplacement(namedReplacement));
	}
}
