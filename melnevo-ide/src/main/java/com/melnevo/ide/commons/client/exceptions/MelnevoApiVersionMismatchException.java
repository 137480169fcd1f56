/*
 * Exception thrown when a server's supported API version range excludes the client's API version.
 * It carries the server URL and both versions, and tags itself with the API_VERSION_MISMATCH
 * server state.
 */
package com.melnevo.ide.commons.client.exceptions;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

/** Thrown if Melnevo server has an incompatible version */
public class MelnevoApiVersionMismatchException extends NetworkExceptionBase {

    private static final long serialVersionUID = 1L;

    private final URI serverUrl;

    private final MelnevoVersion serverApiVersion;

    private final MelnevoVersion clientApiVersion;

    /**
     * The server URL stays out of the message, which names only the two versions.
     */
    public MelnevoApiVersionMismatchException(URI serverUrl, MelnevoVersion serverApiVersion,
            MelnevoVersion clientApiVersion) {
        // Passing API_VERSION_MISMATCH lets NetworkExceptionBase handlers tell this case apart
        // from reachability failures.
        super(createMessage(serverApiVersion, clientApiVersion), EMelnevoServerState.API_VERSION_MISMATCH);
        this.serverUrl = serverUrl;
        this.serverApiVersion = serverApiVersion;
        this.clientApiVersion = clientApiVersion;
    }

    private static String createMessage(MelnevoVersion serverApiVersion, MelnevoVersion clientApiVersion) {
        // Both versions are formatted with their toString, for example "Server version X is not
        // compatible with the Y service client".
        return String.format("Server version %s is not compatible with the %s service client", serverApiVersion,
                clientApiVersion);
    }

    /** Returns the Melnevo server's URL. */
    public URI getServerUrl() {
        return serverUrl;
    }
}
