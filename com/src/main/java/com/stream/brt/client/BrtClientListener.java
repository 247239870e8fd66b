/*
 * Callbacks through which BrtClient reports engine events; onReady carries a local playback URL
 * and an extra-info map that BrtClient always sends empty.
 */
package com.stream.brt.client;

import java.util.Map;

public interface BrtClientListener {
    void onStart();
    void onAuthPassed();
    void onAuthFailed(int errorCode, String errorMsg);
    void onReady(String localUrl, Map extraInfo);
    void onOverflow();
    void onError(int errorCode, String errorMsg);
    void onStop(int innerErrCode, String msg);
    void onInfo(int innerErrCode, String msg);
    void onInfo(int category, Map<String, Object> info);
}
