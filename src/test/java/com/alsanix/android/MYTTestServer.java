/*
 * Serves the files under stubs/server over HTTP on a fixed local host and port, so the app's
 * network calls run against local files. start and stop are synchronized over one shared server,
 * and repeated starts reuse a running one.
 */
package com.alsanix.android;

import java.io.File;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

/** Runs the content server replacement (NanoHTTPD's SimpleWebServer over stubs/server/) in-process. */
public class MYTTestServer {

    public static final String HOST = "127.0.0.1";
    /**
     * Fixed port, so the server URL the app uses and this server must agree on it.
     */
    public static final int PORT = 8765;

    private static SimpleWebServer sServer;

    public static synchronized void start() throws IOException {
        // A server that is still alive is reused, so calling start twice does not try to bind the
        // port a second time.
        if (sServer != null && sServer.isAlive()) {
            return;
        }
        // The final true makes the server quiet, without request logging; the folder is resolved
        // against the working directory.
        sServer = new SimpleWebServer(HOST, PORT, new File("stubs/server").getAbsoluteFile(), true);
        // false means non-daemon threads, so the server keeps running until stop is called.
        sServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop();
            // Clearing the field lets the next start create a new server.
            sServer = null;
        }
    }
}
