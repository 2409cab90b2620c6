/*
 * Callback that receives the latest list of TaskModel entries after an update.
 */
package com.bravitec.savetools.Listener;

import com.bravitec.savetools.model.TaskModel;

import java.util.List;

public interface DownLoadUpdateResultListener {
    void onLatestResult(List<TaskModel> taskModels);
}
