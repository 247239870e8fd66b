/*
 * Closes a Closeable, skipping null and swallowing IOException, so cleanup steps that follow still
 * run.
 */
package com.stream.core.proxy.proxycommon;

import java.io.Closeable;
import java.io.IOException;

public class StreamProxyUtils {
    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
