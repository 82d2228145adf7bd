package com.ixnolin.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A gateway in front of the backend that answers every request with 502 and its own page, not JSON (or no body). */
public final class BadGateway implements AutoCloseable {
    public static final String PAGE = "<html><body>502 Bad Gateway</body></html>";
    /**
     * This is volatile because the handler reads it on the server's thread while a test may set it
     * from its own thread.
     */
    public volatile String page = PAGE;
    private final HttpServer server;

    public BadGateway() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is used for an empty
            // page; otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(502, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Base URL for the SDK's Retrofit clients, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
