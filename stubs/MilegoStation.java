// Stand-in for the MileGO charging station, a device that is not rebuilt here: its http service answers
// GET /ping with 200 and an empty body on the host and port that it is given, and nothing else.
// Run alone: java stubs/MilegoStation.java 127.0.0.1 8080
package com.example.milego;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;

public final class MilegoStation implements AutoCloseable {
    private final HttpServer server;

    public MilegoStation(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/ping", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** The station's base address, as the app's milego.baseUrl setting takes it. */
    public String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new MilegoStation(args[0], Integer.parseInt(args[1]));
    }
}
