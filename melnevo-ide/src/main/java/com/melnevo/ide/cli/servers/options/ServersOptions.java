package com.melnevo.ide.cli.servers.options;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.util.picocli.TypeConverterUtils;
import com.melnevo.ide.commons.servers.CredentialsUrlUtils;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;

/** Options that supply the credentials for Melnevo servers and the proxy through which to reach them. */
public class ServersOptions {

	/** The option that supplies a Melnevo server together with its credentials. */
	public static final String SERVER_OPTION = "--server";

	/** The environment variable that supplies the default of {@code --user}. */
	public static final String USER_ENVIRONMENT_VARIABLE = "MELNEVO_USER";

	/** The environment variable that supplies the default of {@code --accesskey}. */
	public static final String ACCESS_KEY_ENVIRONMENT_VARIABLE = "MELNEVO_ACCESSKEY";

	private ImmutableList<MelnevoServerCredentials> servers = ImmutableList.of();

	private @Nullable String user;

	private @Nullable String accessKey;

	private @Nullable URI proxy;

	private @Nullable String proxyAuthHeader;

	/** Sets the servers with their credentials, each given as a credentials URL. */
	@CommandLine.Option(names = SERVER_OPTION, paramLabel = "CREDENTIALS_URL", converter = CredentialsUrlConverter.class, description = "A Melnevo server and the credentials to use for it, "
			+ "as 'https://USERNAME:ACCESSKEY@HOST[:PORT][/PATH]'. Append '#trust-all-certificates' to skip the checks "
			+ "of the server's certificate. Can be given several times.")
	public void setServers(List<MelnevoServerCredentials> servers) {
		this.servers = ImmutableList.copyOf(servers);
	}

	/** Returns the servers with their credentials given via {@code --server}. */
	public ImmutableList<MelnevoServerCredentials> getServers() {
		return servers;
	}

	/** Sets the username to use for all servers without credentials given via {@code --server}. */
	@CommandLine.Option(names = "--user", paramLabel = "USERNAME", defaultValue = "${env:" + USER_ENVIRONMENT_VARIABLE
			+ "}", description = "The username to use, together with '--accesskey', for every Melnevo server whose "
			+ "credentials are not given via '" + SERVER_OPTION + "'. Defaults to the environment variable "
			+ USER_ENVIRONMENT_VARIABLE + ".")
	public void setUser(String user) {
		if (user.isBlank()) {
			throw new CommandLine.TypeConversionException("Username must not be empty");
		}
		this.user = user;
	}

	/** Returns the username given via {@code --user} or its environment variable. */
	public Optional<String> getUser() {
		return Optional.ofNullable(user);
	}

	/** Sets the access key to use for all servers without credentials given via {@code --server}. */
	@CommandLine.Option(names = "--accesskey", paramLabel = "ACCESSKEY", defaultValue = "${env:"
			+ ACCESS_KEY_ENVIRONMENT_VARIABLE + "}", description = "The access key to use, together with '--user', "
			+ "for every Melnevo server whose credentials are not given via '" + SERVER_OPTION + "'. Defaults to the "
			+ "environment variable " + ACCESS_KEY_ENVIRONMENT_VARIABLE + ".")
	public void setAccessKey(String accessKey) {
		if (accessKey.isBlank()) {
			throw new CommandLine.TypeConversionException("Access key must not be empty");
		}
		this.accessKey = accessKey;
	}

	/** Returns the access key given via {@code --accesskey} or its environment variable. */
	public Optional<String> getAccessKey() {
		return Optional.ofNullable(accessKey);
	}

	/** Sets the URL of the HTTP proxy through which to connect to the Melnevo servers. */
	@CommandLine.Option(names = "--proxy", paramLabel = "PROXY_URL", description = "The URL of the HTTP proxy "
			+ "through which to connect to the Melnevo servers, as 'http://[USERNAME:PASSWORD@]HOST[:PORT]'.")
	public void setProxy(URI proxy) {
		if (!proxy.isAbsolute() || proxy.getHost() == null) {
			throw new CommandLine.TypeConversionException(
					"Proxy URL must be absolute and name a host: <%s>".formatted(proxy));
		}
		this.proxy = proxy;
	}

	/** Returns the URL of the proxy, or {@code null} to connect directly. */
	public @Nullable URI getProxy() {
		return proxy;
	}

	/** Sets the value of the {@code Proxy-Authorization} header to send to the proxy. */
	@CommandLine.Option(names = "--proxy-auth-header", paramLabel = "HEADER_VALUE", description = "The value of "
			+ "the 'Proxy-Authorization' header to send to the proxy, e.g. 'Basic dXNlcjpwYXNzd29yZA=='.")
	public void setProxyAuthHeader(String proxyAuthHeader) {
		if (proxyAuthHeader.isBlank()) {
			throw new CommandLine.TypeConversionException("Proxy authorization header must not be empty");
		}
		this.proxyAuthHeader = proxyAuthHeader;
	}

	/** Returns the value of the {@code Proxy-Authorization} header, or {@code null} if none is given. */
	public @Nullable String getProxyAuthHeader() {
		return proxyAuthHeader;
	}

	/** Parses a credentials URL given via {@code --server}. */
	private static class CredentialsUrlConverter implements CommandLine.ITypeConverter<MelnevoServerCredentials> {

		@Override
		public MelnevoServerCredentials convert(String value) throws CommandLine.TypeConversionException {
			return TypeConverterUtils.convert(() -> CredentialsUrlUtils.deserialize(value),
					IllegalArgumentException.class);
		}
	}
}
