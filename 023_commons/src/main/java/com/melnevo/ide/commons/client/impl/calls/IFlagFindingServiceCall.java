package com.melnevo.ide.commons.client.impl.calls;

import com.google.common.base.Strings;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.HttpException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.RationaleRequiredException;
import com.melnevo.ide.commons.client.impl.dto.FindingBlacklistInfo57Dto;
import com.melnevo.ide.commons.client.impl.dto.FindingBlacklistInfo57Dto.EFindingBlacklistType;
import com.melnevo.ide.commons.model.IdeCommit;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public sealed interface IFlagFindingServiceCall extends IServiceCall
		permits IFlagFindingServiceCall.FlagFindingServiceCallBase {

	/**
	 * Marks a finding as false positive.
	 *
	 * @param publicProjectId The public ID of the Melnevo project.
	 * @param user            The name of the user to flag the finding.
	 * @param findingId       The ID of the finding.
	 * @param t               The timestamp the finding occurred as epoch millis.
	 * @param branchName      The Melnevo branch the finding was detected on
	 * @param rationale       Optional rationale for marking the finding as false positive
	 * @return {@code false} if the server answered with "not found"
	 */
	boolean flagFindingAsFalsePositive(
			String publicProjectId,
			String user,
			String findingId,
			long t,
			String branchName,
			String rationale
	) throws NetworkExceptionBase, RationaleRequiredException;

	/**
	 * Marks a finding as tolerated.
	 *
	 * @param publicProjectId The public ID of the Melnevo project.
	 * @param user            The name of the user to flag the finding.
	 * @param findingId       The ID of the finding.
	 * @param t               The timestamp the finding occurred as epoch millis.
	 * @param branchName      The Melnevo branch the finding was detected on.
	 * @param rationale       Optional rationale for marking the finding as tolerated.
	 * @return {@code false} if the server answered with "not found"
	 */
	boolean flagFindingAsTolerated(
			String publicProjectId,
			String user,
			String findingId,
			long t,
			String branchName,
			String rationale
	) throws NetworkExceptionBase, RationaleRequiredException;

	/**
	 * Each supplier builds a new instance per call. Map.of throws on duplicate version keys, so
	 * two entries with the same version fail at call time.
	 */
	static Map<MelnevoVersion, Supplier<IFlagFindingServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		return Map.of(
				new MelnevoVersion(6, 7),
				(Supplier<IFlagFindingServiceCall>) () -> new V67(client, serverUrl),
				new MelnevoVersion(8, 5),
				(Supplier<IFlagFindingServiceCall>) () -> new V85(client, serverUrl)
		);
	}

	/**
	 * The public flagging methods are final and share one request flow. Subclasses only supply the
	 * endpoint, which is the part that differs per API version.
	 */
	abstract sealed class FlagFindingServiceCallBase
			extends OkHttpServiceCallBase
			implements IFlagFindingServiceCall
			permits V67, V85 {

		/**
		 * matches() must cover the whole body, hence the leading and trailing ".*". DOTALL lets
		 * them span line breaks. "rational" matches both "rational" and "rationale" in any case.
		 */
		private static final Pattern MISSING_RATIONALE_MESSAGE_PATTERN = Pattern.compile(".*rational.*required.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		private FlagFindingServiceCallBase(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		protected abstract HttpUrl.Builder flagFindingEndpoint(
				String publicProjectId,
				EFindingBlacklistType type
		);

		@Override
		public final boolean flagFindingAsFalsePositive(
				String publicProjectId,
				String user,
				String findingId,
				long t,
				String branchName,
				String rationale
		) throws NetworkExceptionBase, RationaleRequiredException {
			return flagFinding(
					publicProjectId,
					user,
					findingId,
					t,
					branchName,
					rationale,
					EFindingBlacklistType.FALSE_POSITIVE
			);
		}

		@Override
		public final boolean flagFindingAsTolerated(
				String publicProjectId,
				String user,
				String findingId,
				long t,
				String branchName,
				String rationale
		) throws NetworkExceptionBase, RationaleRequiredException {
			return flagFinding(
					publicProjectId,
					user,
					findingId,
					t,
					branchName,
					rationale,
					EFindingBlacklistType.TOLERATION
			);
		}

		private boolean flagFinding(
				String publicProjectId,
				String user,
				String findingId,
				long t,
				String branchName,
				String rationale,
				EFindingBlacklistType type
		) throws NetworkExceptionBase, RationaleRequiredException {
			// The "t" parameter is always the head of the branch. The finding's own timestamp
			// travels in the body instead.
			HttpUrl url = flagFindingEndpoint(publicProjectId, type)
					.addQueryParameter("t", Uris.asCommitTimestamp(IdeCommit.head(branchName)))
					.addQueryParameter("operation", "add")
					.build();

			FindingBlacklistInfo57Dto dto =
					FindingBlacklistInfo57Dto.forSingleFinding(findingId, t, user, rationale, type);

			Request request = httpPutRequest(url, jsonRequestBody(dto)).build();
			// A 404 returns false instead of throwing. Any other accepted status returns true.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				return response.code() != HttpURLConnection.HTTP_NOT_FOUND;
			} catch (HttpException e) {
				// Only a 400 whose body mentions a required rationale becomes
				// RationaleRequiredException. nullToEmpty makes a missing body simply not match
				// instead of failing.
				if (e.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST && MISSING_RATIONALE_MESSAGE_PATTERN.matcher(Strings.nullToEmpty(e.getResponseBody())).matches()) {
					throw new RationaleRequiredException(e);
				} else {
					// Every other HTTP error is rethrown unchanged.
					throw e;
				}
			}
		}
	}

	final class V67 extends FlagFindingServiceCallBase {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		protected HttpUrl.Builder flagFindingEndpoint(String publicProjectId, EFindingBlacklistType type) {
			// Every type other than FALSE_POSITIVE is sent to the "tolerated" path.
			return api("v6.7").addPathSegments("projects")
					.addPathSegment(publicProjectId)
					.addPathSegments("findings")
					.addPathSegment(type == EFindingBlacklistType.FALSE_POSITIVE ? "false-positive" : "tolerated");
		}

	}

	final class V85 extends FlagFindingServiceCallBase {

		private V85(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		protected HttpUrl.Builder flagFindingEndpoint(String publicProjectId, EFindingBlacklistType type) {
			// The type travels as a query parameter holding the enum constant name, e.g.
			// type=TOLERATION. "findings/flagged" becomes two path segments.
			return api("v8.5").addPathSegments("projects")
					.addPathSegment(publicProjectId)
					.addPathSegments("findings/flagged")
					.addQueryParameter("type", type.name());
		}

	}

}
