package com.stream.core.proxy.proxycommon;

import java.io.IOException;

/** Receives a copy of every block the proxy writes to a player. */
public interface ForkedStream {
    void refresh();

    void abort();

    void write(byte[] bytes, int offset, int len) throws IOException;

    void close() throws IOException;

    void flush() throws IOException;
}
