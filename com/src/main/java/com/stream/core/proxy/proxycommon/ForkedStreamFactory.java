/*
 * Makes the per-player copy sink; the proxy passes the request path under "path".
 */
package com.stream.core.proxy.proxycommon;

import java.util.Properties;

public interface ForkedStreamFactory {
    ForkedStream createForkedStream(Properties properties);
}
