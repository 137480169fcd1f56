// Stand-in for the maker's library class org.solmerio.engine.service.shared.client.ServerDetails (not served by any
// registry): only the members this project calls.
package org.solmerio.engine.service.shared.client;

import java.util.Objects;

/** Where and as whom to call a server: its URL, the credentials and the timeout of a call. */
public class ServerDetails {

	/** Timeout used when none is given. */
	public static final int DEFAULT_TIMEOUT_SECONDS = 30;

	/** The server's base URL. */
	private final String url;

	/** The user name. */
	private final String username;

	/** The password or access key. */
	private final String password;

	/** Timeout of a call in seconds. */
	private final int timeoutSeconds;

	/** Creates details with the default timeout. */
	public ServerDetails(String url, String username, String password) {
		this(url, username, password, DEFAULT_TIMEOUT_SECONDS);
	}

	/** Creates details. */
	public ServerDetails(String url, String username, String password, int timeoutSeconds) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.timeoutSeconds = timeoutSeconds;
	}

	/** Returns the server's base URL. */
	public String getUrl() {
		return url;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password or access key. */
	public String getPassword() {
		return password;
	}

	/** Returns the timeout of a call in seconds. */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/** Returns a copy with the given timeout. */
	public ServerDetails withTimeOut(int timeOutSeconds) {
		return new ServerDetails(url, username, password, timeOutSeconds);
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && Objects.equals(url, ((ServerDetails) other).url)
				&& Objects.equals(username, ((ServerDetails) other).username)
				&& Objects.equals(password, ((ServerDetails) other).password)
				&& timeoutSeconds == ((ServerDetails) other).timeoutSeconds;
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, username, password, timeoutSeconds);
	}

	/** Returns user and URL, never the password. */
	@Override
	public String toString() {
		return username + "@" + url;
	}
}
