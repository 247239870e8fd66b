/*
 * Plays a fixed list of local .ts files in place of the network engine. initModule builds an
 * InputStream that loads each file fully into memory in turn and chains them, then a thread waits
 * one second and fires onStart, onAuthPassed and onDataReceiveStart with that stream. isRunning is
 * true from initModule until shutdown or until the last file is exhausted.
 */
package com.stream.brt.client;

import com.stream.brt.engine.BrtEngine;
import com.stream.brt.engine.ValueProvider;
import com.stream.brt.engine.base.BaseEngineListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FileBrtEngine extends BrtEngine {
    boolean isRunning = false;

    /**
     * Takes no metric storage and ignores every argument except the listener.
     */
    public void initModule(String did, String brtUrl, String platform, String appVer,
                           final BaseEngineListener playerReader, ValueProvider valueProvider) throws Exception {

        List<String> filelist = Arrays.asList(
                "/sdcard/ts/group-167958665.ts"
        );

        final InputStream inputStream = new InputStream() {

            Iterator<String> iterator = filelist.iterator();
            InputStream inputStream;
            boolean stopped;

            @Override
            public int read() throws IOException {
                // Once the list is exhausted, every read returns -1 and only the first one calls
                // onStop.
                if (!nextInputStream()) {
                    isRunning = false;
                    if (!stopped) {
                        stopped = true;
                        playerReader.onStop(false, -1, -1);
                    }
                    return -1;
                }

                int ret = inputStream.read();
                if (ret < 0) {
                    // current file is done; move on to the next file
                    inputStream = null;
                    // Retries on the next file; each empty file adds one level of recursion.
                    return read();
                } else {
                    return ret;
                }
            }

            // Loads the next file into a byte array when none is open, under a double-checked lock
            // on the anonymous stream. Returns false once the list is exhausted; a missing file
            // throws FileNotFoundException out of read().
            boolean nextInputStream() throws FileNotFoundException, IOException {
                if (inputStream == null) {
                    synchronized (this) {
                        if (inputStream == null) {
                            if (iterator.hasNext()) {
                                String ts = iterator.next();
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                try (InputStream is = new BufferedInputStream(new FileInputStream(ts))) {
                                    int ret;
                                    while ((ret = is.read()) != -1) {
                                        byteArrayOutputStream.write(ret);
                                    }
                                }

                                this.inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                            } else {
                                return false;
                            }
                        }
                        return true;
                    }
                }
                return true;
            }
        };

        // The callbacks run on their own thread after a one-second sleep, so initModule returns
        // first and the listener is not called from the caller's thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                playerReader.onStart();
                playerReader.onAuthPassed();
                playerReader.onDataReceiveStart(inputStream);
            }
        }).start();

        // Set after the thread is started; the sleep gives this time to happen before the listener
        // is called.
        isRunning = true;
    }

    @Override
    public void shutdown() {
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }
}
