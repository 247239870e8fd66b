package com.stream.brt.client.brtconn;

import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

/** One player's connection on an account; the engine's stream is not owned and stays open. */
public class BrtConnection {
    private static Logger logger = LoggerFactory.getLogger(BrtConnection.class.getSimpleName());

    private final String id;
    private boolean closed;

    public BrtConnection(BrtRuntime runtime) {
        id = runtime == null ? null : runtime.getId();
        logger.info("connection opened on account %s", id);
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        logger.info("connection closed on account %s", id);
    }
}
