package com.melnevo.ide.commons.client.impl.calls;

import static com.melnevo.ide.commons.client.impl.dto.FindingBlacklistInfo57Dto.forSingleFinding;

import com.google.common.base.Strings;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.HttpException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.RationaleRequiredException;
import com.melnevo.ide.commons.client.impl.dto.FindingBlacklistInfo57Dto.EFindingBlacklistType;
import com.melnevo.ide.commons.model.IdeCommit;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Performs a call flags a given finding either false-positive or tolerated.
 */
public sealed interface IFlagFindingServiceCall extends IServiceCall
	permits IFlagFindingServiceCall.FlagFindingServiceCallBase {

	/**
	 * Flags the given finding as being a false positive.
	 *
	 * @param publicProjectId The ID of the Melnevo-Project to flag findings of
	 * @param user            The user name
	 * @param finding         The finding to flag
	 * @param commitTimestamp The commit timestamp to flag the finding at
	 * @param branchName      The branch name to flag the finding at
	 * @param message         The rationale for the flag entry
	 */
	boolean flagFindingAsFalsePositive(String publicProjectId, String user, String finding, long commitTimestamp,
									   String branchName, String message)
			throws NetworkExceptionBase, RationaleRequiredException;

	/**
	 * Flags the given finding as being a tolerated.
	 *
	 * @param publicProjectId The ID of the Melnevo-Project to flag findings of
	 * @param user            The user name
	 * @param finding         The finding to flag
	 * @param commitTimestamp The commit timestamp to flag the finding at
	 * @param branchName      The branch name to flag the finding at
	 * @param message         The rationale for the flag entry
	 */
	boolean flagFindingAsTolerated(String publicProjectId, String user, String finding, long commitTimestamp,
								   String branchName, String message)
			throws NetworkExceptionBase, RationaleRequiredException;

	/**
	 * Two endpoint layouts, keyed by server version. Map.of rejects a second entry for the same
	 * version.
	 */
	static Map<MelnevoVersion, Supplier<IFlagFindingServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		return Map.of(
				new MelnevoVersion(6, 7), () -> new V67(client, serverUrl),
				new MelnevoVersion(8, 5), () -> new V85(client, serverUrl)
		);
	}

	/**
	 * Holds the request logic shared by both versions. Subclasses only supply the endpoint URL.
	 */
	abstract sealed class FlagFindingServiceCallBase extends OkHttpServiceCallBase
			implements IFlagFindingServiceCall
		permits V67, V85 {

		private FlagFindingServiceCallBase(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		/**
		 * Final, so both flag kinds always go through flagFinding and differ only in the blacklist
		 * type.
		 */
		@Override
		public final boolean flagFindingAsFalsePositive(
				String publicProjectId, String user,
				String finding, long commitTimestamp,
				String branchName, String message
		) throws NetworkExceptionBase, RationaleRequiredException {
			return flagFinding(
					publicProjectId,
					user,
					finding,
					commitTimestamp,
					branchName,
					message,
					EFindingBlacklistType.FALSE_POSITIVE
			);
		}

		@Override
		public final boolean flagFindingAsTolerated(
				String publicProjectId, String user,
				String finding, long commitTimestamp,
				String branchName, String message
		) throws NetworkExceptionBase, RationaleRequiredException {
			return flagFinding(
					publicProjectId,
					user,
					finding,
					commitTimestamp,
					branchName,
					message,
					EFindingBlacklistType.TOLERATION
			);
		}

		/**
		 * Returns true when the flag is stored and false when the server answers 404. A 400 whose
		 * body asks for a rationale becomes RationaleRequiredException, and every other HTTP error
		 * is rethrown unchanged.
		 */
		private boolean flagFinding(
				String publicProjectId,
				String user,
				String finding,
				long commitTimestamp,
				String branchName,
				String message,
				EFindingBlacklistType type
		) throws NetworkExceptionBase, RationaleRequiredException {
			// The "t" parameter is the head of the branch. The finding's own commit timestamp
			// travels in the body.
			var url = flagFindingEndpoint(publicProjectId, type).addQueryParameter(
														"t",
														Uris.asCommitTimestamp(IdeCommit.head(branchName))
												)
												.addQueryParameter("operation", "add")
												.build();
			var body = jsonRequestBody(forSingleFinding(
					finding,
					commitTimestamp,
					user,
					message,
					type
			));
			var request = httpPutRequest(url, body).build();
			// 404 is passed as an accepted code, so it reaches the return below instead of
			// throwing HttpException.
			try (var response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				return response.code() != HttpURLConnection.HTTP_NOT_FOUND; // This means there was no key associated with this ID
			} catch (HttpException e) {
				// A null response body is treated as empty, which the pattern can never match.
				if (e.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST && MISSING_RATIONALE_MESSAGE_PATTERN.matcher(
																						  Strings.nullToEmpty(e.getResponseBody())
																				  )
																				  .matches()) {
					throw new RationaleRequiredException(e);
				}
				throw e;
			}
		}

		protected abstract HttpUrl.Builder flagFindingEndpoint(String publicProjectId, EFindingBlacklistType type);

		/**
		 * matches() has to cover the whole body, hence the leading and trailing wildcards.
		 * "rational" also matches "rationale", case is ignored, and DOTALL lets the match span
		 * line breaks.
		 */
		private static final Pattern MISSING_RATIONALE_MESSAGE_PATTERN = Pattern.compile(
				".*rational.*required.*",
				Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL
		);
	}

	final class V67 extends FlagFindingServiceCallBase {
		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		/**
		 * Every type other than FALSE_POSITIVE maps to the "tolerated" segment.
		 */
		@Override
		protected HttpUrl.Builder flagFindingEndpoint(String publicProjectId, EFindingBlacklistType type) {
			return api("v6.7").addPathSegments("projects")
							  .addPathSegment(publicProjectId)
							  .addPathSegments("findings")
							  .addPathSegment(type == EFindingBlacklistType.FALSE_POSITIVE
									  ? "false-positive"
									  : "tolerated"
							  );
		}
	}

	final class V85 extends FlagFindingServiceCallBase {
		private V85(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		protected HttpUrl.Builder flagFindingEndpoint(String publicProjectId, EFindingBlacklistType type) {
			// The enum constant name is sent unchanged, so renaming a constant changes the
			// request.
			return api("v8.5").addPathSegments("projects")
							  .addPathSegment(publicProjectId)
							  .addPathSegments("findings/flagged")
							  .addQueryParameter("type", type.name());
		}
	}
}
