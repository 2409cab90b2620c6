/*
 * Callback that reports download progress as a float value.
 */
package com.bravitec.savetools.Listener;

public interface M3U8DownLoadListener {
    void onProgress(float progress);
}
