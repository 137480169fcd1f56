// Stand-in for the maker's library class org.solmerio.engine.service.shared.client.ServiceClientUris (not served by
// any registry): only the members this project calls.
package org.solmerio.engine.service.shared.client;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Builds service URLs: {@code <server>/api/projects/<project>/<service>[/<path>][?options]} for project services.
 * Path arguments may contain '/', each segment between is
 * encoded; options are encoded query parameters.
 */
public class ServiceClientUris {

	/** Name of the option carrying a commit. */
	public static final String COMMIT_OPTION = "t";

	/** Returns the option naming the given commit, {@code t=[branch:]timestamp}. */
	public static Pair<String, String> createCommitDescriptorOption(CommitDescriptor commit) {
		return Pair.createPair(COMMIT_OPTION, commit.toServiceCallFormat());
	}

	/** Returns the URL of a project service with the given path arguments. */
	public static String getProject(String service, ServerDetails serverDetails, String project, String... path) {
		return build(serverDetails, "api/projects/" + ServiceUtils.encodePathSegment(project) + "/" + service, path,
				new ListMap<>());
	}

	/** Returns the URL of a project service with one path argument and one option. */
	public static String getProject(String service, ServerDetails serverDetails, String project, String path,
			Pair<String, String> option) {
		return build(serverDetails, "api/projects/" + ServiceUtils.encodePathSegment(project) + "/" + service,
				new String[] { path }, ListMap.of(option.getFirst(), option.getSecond()));
	}

	/**
	 * Joins base URL, service part, encoded path arguments and options.
	 */
	static String build(ServerDetails serverDetails, String servicePart, String[] path,
			ListMap<String, String> options) {
		StringBuilder url = new StringBuilder(serverDetails.getUrl());
		if (url.length() == 0 || url.charAt(url.length() - 1) != '/') {
			url.append('/');
		}
		url.append(servicePart);
		for (String argument : path) {
			for (String segment : argument.split("/")) {
				if (!segment.isEmpty()) {
					url.append('/').append(ServiceUtils.encodePathSegment(segment));
				}
			}
		}
		char separator = '?';
		for (Map.Entry<String, List<String>> option : options.entrySet()) {
			for (String value : option.getValue()) {
				url.append(separator).append(ServiceUtils.encodeQueryParameter(option.getKey())).append('=')
						.append(ServiceUtils.encodeQueryParameter(value));
				separator = '&';
			}
		}
		return url.toString();
	}

	/**
	 * URLs of the older service layout: {@code <server>/p/<project>/<service>[/<path>][?options]} for project
	 * services and {@code <server>/<service>[?options]} for global ones.
	 */
	public static class Legacy {

		/** Returns the URL of a global service. */
		public static String getGlobal(String service, ServerDetails serverDetails) {
			return getGlobal(service, serverDetails, new ListMap<>());
		}

		/** Returns the URL of a global service with one option. */
		public static String getGlobal(String service, ServerDetails serverDetails, Pair<String, String> option) {
			return getGlobal(service, serverDetails, ListMap.of(option.getFirst(), option.getSecond()));
		}

		/** Returns the URL of a global service with the given options. */
		public static String getGlobal(String service, ServerDetails serverDetails,
				ListMap<String, String> options) {
			return build(serverDetails, service, new String[0], options);
		}

		/** Returns the URL of a project service with the given path arguments. */
		public static String getProject(String service, ServerDetails serverDetails, String project,
				String... path) {
			return getProject(service, serverDetails, project, path, new ListMap<>());
		}

		/** Returns the URL of a project service with one path argument and one option. */
		public static String getProject(String service, ServerDetails serverDetails, String project, String path,
				Pair<String, String> option) {
			return getProject(service, serverDetails, project, new String[] { path },
					ListMap.of(option.getFirst(), option.getSecond()));
		}

		/** Returns the URL of a project service with one path argument and the given options. */
		public static String getProject(String service, ServerDetails serverDetails, String project, String path,
				ListMap<String, String> options) {
			return getProject(service, serverDetails, project, new String[] { path }, options);
		}

		private static String getProject(String service, ServerDetails serverDetails, String project,
				String[] path, ListMap<String, String> options) {
			return build(serverDetails, "p/" + ServiceUtils.encodePathSegment(project) + "/" + service, path,
					options);
		}
	}
}
