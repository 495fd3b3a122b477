package com.example.coinflipz;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in's classes, as the console does with its jar, and
 * Steve (500) and Alex (300) online.
 */
abstract class ServerTestBase {
    @TempDir
    File workDir;
    StandInServer server;
    CoinFlipZ plugin;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(workDir, true);
        plugin = (CoinFlipZ) server.load(new File("target/classes"));
        run("join Steve", "money Steve 500", "join Alex", "money Alex 300");
    }

    // Runs console actions, a tick after each as the console does, and returns what they printed.
    String run(String... actions) {
        int from = server.output().size();
        for (String action : actions) {
            server.handle(action);
            server.tick();
        }
        return String.join("\n", server.output().subList(from, server.output().size()));
    }
}
