/*
 * Stand-in for the Faceet / eID backend: one small HTTP server on loopback (127.0.0.1, a free port).
 * Each area of the SDK mounts its endpoints with route(); bodies are JSON read and written with Gson.
 * An endpoint that refuses a request throws Refusal, answered as the {"exceptionName": ...} body the SDK maps.
 */
package com.ixnolin.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {

    public interface Endpoint {
        Object handle(JsonObject body, Map<String, String> headers) throws Exception;
    }

    public static final class Refusal extends Exception {
        public final int status;
        public final String exceptionName;

        public Refusal(int status, String exceptionName, String message) {
            super(message);
            this.status = status;
            this.exceptionName = exceptionName;
        }
    }

    private static final Gson GSON = new Gson();
    private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            Object answer;
            try (InputStream in = exchange.getRequestBody()) {
                String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
                Endpoint endpoint = routes.get(path);
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> headers = new ConcurrentHashMap<>();
                exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
                if (endpoint == null) {
                    throw new Refusal(404, "NotFoundException", path);
                }
                JsonObject body = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
                answer = endpoint.handle(body, headers);
            } catch (Refusal refusal) {
                status = refusal.status;
                JsonObject error = new JsonObject();
                error.addProperty("exceptionName", refusal.exceptionName);
                error.addProperty("message", refusal.getMessage());
                answer = error;
            } catch (Exception e) {
                status = 500;
                JsonObject error = new JsonObject();
                error.addProperty("exceptionName", "InternalServerException");
                error.addProperty("message", String.valueOf(e));
                answer = error;
            }
            byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public StubServer route(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
        return this;
    }

    /** Base URL for the SDK's Retrofit clients, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
