/*
 * Turns a player's parsed request line and headers into the reply the proxy writes back.
 */
package com.stream.core.proxy.proxycommon;

import java.io.IOException;
import java.util.Map;

public interface StreamConnectionFactory {
    StreamResponse createStreamResponse(String method, String path, Map<String, String> headers) throws IOException;
}
