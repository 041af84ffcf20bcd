package com.zalmetec.plugin;

/**
 * Callback interface for handling print results
 */
public interface PrintListener {
    /**
     * Listeners compare against these values. Failure is 0xFF, which is 255.
     */
    int CODE_SUCCESS = 0;
    int CODE_FAILURE = 0xFF;

    void onPtrReceive(int code, String message);
}
