/*
 * Lets stream setup obtain a data input stream, and the next available BrtRuntime for a given
 * refresh id.
 */
package com.stream.brt.client.brtconn;

import java.io.InputStream;

public interface BrtStreamCreateCallback {
    InputStream getDataInputStream();

    BrtRuntime getNextAvailableAccount(String refreshId);
}
