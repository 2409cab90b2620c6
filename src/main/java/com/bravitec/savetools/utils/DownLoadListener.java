package com.bravitec.savetools.utils;

import com.bravitec.savetools.model.TaskModel;

import java.util.List;

/**
 * Download callbacks of DownLoadManager; they may arrive on a worker thread.
 */
public interface DownLoadListener {
    void onStart();

    /**
     * UI work in these callbacks must be posted to the main thread.
     */
    void onProgress(int progress);

    void onFinish(List<TaskModel> tasks);

    void onFail(String reason);
}
