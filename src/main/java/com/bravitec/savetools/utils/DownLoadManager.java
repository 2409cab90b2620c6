/*
 * Downloads files over HTTP into local paths and reports the results through listeners, as one
 * shared instance. A batch goes through addDownLoadTasks, which skips URLs already held, gives
 * each new task a temp path and starts it; Retrofit delivers each response on a pooled background
 * thread, where the body is copied to disk and the task is marked done. Every finish path runs
 * checkProgress, which reports the whole list once all tasks are done. Single videos take a
 * separate path that reports start, progress, finish or failure to a listener passed per call;
 * M3U8 URLs run on their own thread and report through a main-looper Handler.
 */
package com.bravitec.savetools.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bravitec.savetools.Listener.DownLoadUpdateResultListener;
import com.bravitec.savetools.http.HttpService;
import com.bravitec.savetools.model.FileType;
import com.bravitec.savetools.model.TaskModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DownLoadManager {

    /**
     * Log tag shared by every message this class writes.
     */
    private static final String TAG = "MyTag";
    /**
     * Every task added since the last cleanTasks, finished or not; checkProgress and
     * isAlreadyInTasks scan all of it, and the listeners receive this same list.
     */
    private ArrayList<TaskModel> tasks;
    /**
     * Gets onFinish for batch downloads; checkProgress calls it without a null check, so it must
     * be set before any batch is added.
     */
    private DownLoadListener downLoadListener;
    /**
     * Optional second receiver of the finished list, called only when it is not null.
     */
    private DownLoadUpdateResultListener updateResultListener;
    /**
     * Volatile so another thread sees the fully built instance.
     */
    private static volatile DownLoadManager manager;
    /**
     * Set once the finished list has been reported, so threads that finish together report it once.
     */
    private boolean finishReported;
    /**
     * Responses are handled off the main thread; idle threads of this shared pool end by themselves.
     */
    private final ExecutorService callbackExecutor = Executors.newCachedThreadPool();
    /**
     * Copy buffer size in bytes for both file writers.
     */
    private int sBufferSize = 8192;

    /**
     * Synchronized, so threads racing on the first call still get one shared instance.
     */
    public static synchronized DownLoadManager getInstance() {
        if (manager == null) {
            manager = new DownLoadManager();
        }
        return manager;
    }

    private DownLoadManager() {
        tasks = new ArrayList<>();
    }

    /**
     * 清除当前的列表
     */
    public synchronized void cleanTasks() {
        tasks.clear();
    }

    public void setOnDownLoadListener(DownLoadListener downLoadListener) {
        this.downLoadListener = downLoadListener;
    }

    public void setUpdateResultListener(DownLoadUpdateResultListener updateResultListener) {
        this.updateResultListener = updateResultListener;
    }

    /**
     * 批量添加下载任务
     *
     * @param tasks 任务列表
     */
    public synchronized void addDownLoadTasks(List<TaskModel> tasks, Context context) {
        // Reset so this batch can report its finish even if an earlier batch already did.
        finishReported = false;
        int size = tasks.size();
        Log.d(TAG, "添加任务数量：" + size);
        List<TaskModel> needTasks = new ArrayList<>();
        int realSize = 0;
        for (TaskModel task : tasks) {
            // A task is dropped if its URL is null or matches the URL of any stored task.
            if (task.getUrl() != null && !isAlreadyInTasks(task)) {
                //初始化本地路径
                task.setPath(FileTools.getTempFilePath(context) + task.getFileName());
                this.tasks.add(task);
                needTasks.add(task);
                realSize++;
            } else {
                if (task.getUrl() == null) {
                    Log.d(TAG, "addDownLoadTasks: 任务地址为空" + task.toString());
                }
            }
        }
        // Starts run only after the loop, so the list already holds the whole batch when a quick
        // task checks for completion.
        if (needTasks.size() > 0) {
            for (TaskModel task : needTasks) {
                startTask(task);
            }
        } else {
            //没有新任务，直接检查进度
            checkProgress();
        }

        Log.d(TAG, "addDownLoadTasks: " + "总添加任务数：" + tasks.size());
        Log.d(TAG, "addDownLoadTasks: " + "有效任务数：" + realSize);
    }

    /**
     * Linear scan by URL string equality; runs while the caller holds this object's lock.
     */
    private Boolean isAlreadyInTasks(TaskModel task) {
        for (TaskModel this_task : tasks) {
            if (task.getUrl().equals(this_task.getUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 开始任务下载
     *
     * @param task 任务详情实例
     */
    public void startTask(TaskModel task) {
        if (task.getType() == FileType.VIDEO) {
            //视频类型不在此处下载，直接标记完成
            task.setDone(true);
            task.setSuccess(true);
            checkProgress();
            return;
        }
        String url = task.getUrl();
        int index = url.indexOf('/', 8);
        String baseUrl = url.substring(0, index);
        String dUrl = url.substring(index);
        String savePath = task.getPath();
        Log.d(TAG, "开始下载url: " + url);
        // A new Retrofit and OkHttp client are built for each task; the interceptor client fixes
        // the request headers.
        Retrofit retrofit = new Retrofit.Builder()
                .client(getOkHttpClient())
                .baseUrl(baseUrl)
                .callbackExecutor(callbackExecutor)
                .build();
        HttpService httpService = retrofit.create(HttpService.class);

        // Asynchronous; both callbacks run on callbackExecutor, so the disk write does not happen
        // on the main thread.
        httpService.downLoadVideo(dUrl).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "下载完成，内容为: " + response.toString());
                writeResponseToDisk(task, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "下载错误，内容为: " + call.toString());
                // A transport failure marks the task done but not successful.
                task.setDone(true);
                checkProgress();
            }
        });
    }

    /**
     * 判断是否所有任务完成
     */
    private synchronized void checkProgress() {
        Boolean done = true;
        for (TaskModel task : tasks) {
            if (!task.getDone()) {
                done = false;
                break;
            }
        }
        if (done && !finishReported) {
            finishReported = true;
            downLoadListener.onFinish(tasks);
            Log.d(TAG, "全部task完成 ");
            if (updateResultListener != null) {
                updateResultListener.onLatestResult(tasks);
            }
        }
    }

    /**
     * 将响应流写入文件
     *
     * @param task     任务详情
     * @param response 响应返回对象
     */
    private void writeResponseToDisk(TaskModel task, Response<ResponseBody> response) {
        // A missing body marks the task done without success. The status code is not checked, so
        // an error body that has a stream is saved as the file.
        if (notNullStream(response)) {
            File file = new File(task.getPath());
            InputStream is = response.body().byteStream();
            // The length can be -1 when the server does not send one.
            long size = response.body().contentLength();
            writeFileFromIS(task, file, is, size);
        } else {
            task.setDone(true);
            checkProgress();
        }
    }

    /**
     * 检测流是否不为空
     *
     * @param response 响应对象
     * @return boolean
     */
    private boolean notNullStream(Response<ResponseBody> response) {
        return response != null
                && response.body() != null
                && response.body().byteStream() != null;
    }

    /**
     * 写入文件
     *
     * @param file 本地文件路径
     * @param is   输入流
     */
    private void writeFileFromIS(TaskModel task, File file, InputStream is, long size) {
        task.setbSize(size);
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[sBufferSize];
            int len;
            while ((len = is.read(buffer, 0, sBufferSize)) != -1) {
                os.write(buffer, 0, len);
            }
            Log.d(TAG, "存储成功：大小： " + task.getSize());
            task.setDone(true);
            task.setSuccess(true);
            checkProgress();
        } catch (Exception e) {
            e.printStackTrace();
            task.setDone(true);
            checkProgress();
        } finally {
            // The input is always closed, and the output when it was opened, even after an error.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 开始下载视频任务
     *
     * @param task         任务对象
     * @param videoListener 下载监听器
     */
    public void startDownLoadVideoTask(TaskModel task, DownLoadListener videoListener) {
        String url = task.getUrl();
        if (M3U8Downloader.isM3U8Url(url)) {
            startDownLoadM3U8Video(task, videoListener);
            return;
        }
        int index = url.indexOf('/', 8);
        String baseUrl = url.substring(0, index);
        // Each double slash in the path becomes one, and a stored origin key, if set, replaces the
        // path entirely.
        String dUrl = url.substring(index).replace("//", "/");
        String savePath = task.getSaveVideoPath();
        if (task.getOriginVideoKey() != null) {
            dUrl = task.getOriginVideoKey();
        }
        Log.d(TAG, "开始下载视频url: " + url);
        videoListener.onStart();
        // No custom client is set here, so the User-Agent and Accept-Encoding interceptor is not
        // used.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(callbackExecutor)
                .build();
        HttpService httpService = retrofit.create(HttpService.class);

        httpService.downLoadVideo(dUrl).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "下载视频开始，内容为: " + response.toString());
                if (response == null
                        || response.body() == null
                        || response.body().byteStream() == null) {
                    // Builds the message from response.toString(), which assumes the response
                    // itself is not null.
                    videoListener.onFail("下载视频失败：" + response.toString());
                    return;
                }
                writeVideoFileFromResponse(task, response, videoListener);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "下载视频错误，内容为: " + call.toString());
                videoListener.onFail(call.toString());
            }
        });
    }

    /**
     * 将视频流写入文件
     *
     * @param task     任务对象
     * @param response 网络返回的响应
     */
    private void writeVideoFileFromResponse(TaskModel task, Response<ResponseBody> response, DownLoadListener listener) {
        InputStream is = null;
        OutputStream os = null;
        long total = response.body().contentLength();
        File file = new File(task.getSaveVideoPath());
        is = response.body().byteStream();
        task.setbSize(total);
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[sBufferSize];
            int len;
            long sum = 0;
            while ((len = is.read(buffer, 0, sBufferSize)) != -1) {
                os.write(buffer, 0, len);
                sum += len;
                //回传进度（长度未知时不计算）
                if (total > 0) {
                    int progress = (int) (sum * 100 / total);
                    listener.onProgress(progress);
                }
            }
            Log.d(TAG, "下载视频成功：大小： " + task.getSize());
            //记录视频
            List<TaskModel> videoTask = new ArrayList<>();
            videoTask.add(task);
            listener.onFinish(videoTask);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFail("下载视频失败：" + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 开始下载M3U8视频
     *
     * @param task         任务对象
     * @param videoListener 下载监听器
     */
    public void startDownLoadM3U8Video(TaskModel task, DownLoadListener videoListener) {
        videoListener.onStart();
        // Each download's messages go to a main-thread handler of its own, holding its own
        // listener, so a second M3U8 download does not take over the one still running.
        Log.d(TAG, "开始下载m3u8视频： " + task.getUrl());
        Thread downLoadThread = getDownLoadM3U8Thread(task, videoListener);
        downLoadThread.start();
    }

    /**
     * 下载m3u8视频线程
     *
     * @param task 任务对象
     * @param videoListener 下载监听器
     * @return 下载线程
     */
    private Thread getDownLoadM3U8Thread(TaskModel task, DownLoadListener videoListener) {
        // The handler holds this call's listener, so each download's messages reach only its own
        // listener.
        Handler videoHandler = getMainHandler(videoListener);
        Runnable run = () -> {
            String url = task.getUrl();
            String preUrl = M3U8Downloader.getPreUrl(url);
            // Segments go to the m3u8temp folder under the save path, and the result goes to the
            // task's video path.
            M3U8Downloader downloader = new M3U8Downloader(url, preUrl, FileTools.getSavePath() + "m3u8temp", task.getSaveVideoPath(), progress -> {
                //发送进度
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = (int) (progress * 100);
                videoHandler.sendMessage(msg);
            });
            try {
                Log.d(TAG, "下载m3u8视频成功，存放地址： " + downloader.download());
                //删除临时文件
                downloader.deleteTempFile();
                //完成后发送一次进度
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = 100;
                videoHandler.sendMessage(msg);
                //发送完成消息
                Message finishMsg = new Message();
                // Code 2 carries the task in obj, and the handler wraps it for onFinish.
                finishMsg.what = 2;
                finishMsg.obj = task;
                videoHandler.sendMessage(finishMsg);
                Log.d(TAG, "下载m3u8视频成功： " + task.getSaveVideoPath());
            } catch (Exception e) {
                LogTool.error("下载m3u8视频失败:" + e.getMessage());
                e.printStackTrace();
                Message finishMsg = new Message();
                finishMsg.what = 3;
                videoHandler.sendMessage(finishMsg);
            }

        };

        return new Thread(run);
    }

    /**
     * 主线程处理进度返回
     *
     * @param videoListener 下载监听器
     * @return handler
     */
    private Handler getMainHandler(DownLoadListener videoListener) {
        return new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        videoListener.onProgress(msg.arg1);
                        break;
                    case 2:
                        TaskModel task = (TaskModel) msg.obj;
                        List<TaskModel> videoTask = new ArrayList<>();
                        videoTask.add(task);
                        videoListener.onFinish(videoTask);
                        break;
                    case 3:
                        videoListener.onFail("下载发生错误");
                        break;
                }
            }
        };
    }

    /**
     * 获取OKHttpClient实例
     *
     * @return okHttpClient
     */
    private static OkHttpClient getOkHttpClient() {
        //拦截器
        Interceptor commonParamsInterceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                //请求信息
                Request request = chain.request();
                //覆盖掉重新生成的head,UA
                request = request.newBuilder()
                        .removeHeader("User-Agent")
                        .addHeader("User-Agent", Tools.getPCUserAgent())
                        .addHeader("Accept-Encoding", "identity")
                        .build();
                return chain.proceed(request);
            }
        };
        return new OkHttpClient.Builder()
                .addInterceptor(commonParamsInterceptor)
                .build();
    }

}
