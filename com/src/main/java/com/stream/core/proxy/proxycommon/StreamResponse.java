/*
 * The proxy writes a status line from protocol, code and message, then the headers and the body; a
 * non-null getContentType replaces any Content-Type in getHeaders.
 */
package com.stream.core.proxy.proxycommon;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** One reply to a player request; getContentLength() below 0 means unknown. */
public interface StreamResponse {
    String getProtocol();

    long getContentLength() throws IOException;

    int getCode() throws IOException;

    String getMessage() throws IOException;

    /**
     * The proxy never calls this for HEAD, and a null stream ends the reply after the headers.
     */
    InputStream getInputStream() throws IOException;

    Map<String, List<String>> getHeaders();

    String getContentType();

    boolean isChunked();

    void close() throws IOException;
}
