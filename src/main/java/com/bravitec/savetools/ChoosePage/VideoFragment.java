/*
 * Shows one video at a time from a growing list of TaskModel entries, with a preview frame,
 * in-place playback, a next button that cycles through the list and a save button that downloads
 * the current entry. The host feeds entries through updateVideoData, which drops duplicates by URL
 * and then calls setVideoContent. setVideoContent binds the VideoView and either starts playback
 * for M3U8 streams or grabs a preview frame on a worker thread, which reports back through the
 * main-looper handler. The current entry is videoModel, kept in step with videoIndex. downLoading
 * guards the single save in flight, whose callbacks are posted back to the main thread.
 */
package com.bravitec.savetools.ChoosePage;

import android.Manifest;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bravitec.savetools.R;
import com.bravitec.savetools.alert.CommonAlert;
import com.bravitec.savetools.model.TaskModel;
import com.bravitec.savetools.utils.DownLoadListener;
import com.bravitec.savetools.utils.DownLoadManager;
import com.bravitec.savetools.utils.FileTools;
import com.bravitec.savetools.utils.LogTool;
import com.bravitec.savetools.utils.M3U8Downloader;
import com.bravitec.savetools.utils.PermissionUtil;
import com.bravitec.savetools.utils.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jsoup.helper.StringUtil;

public class VideoFragment extends Fragment {
    private View view;
    private VideoView videoView;
    private ProgressBar prgBar;
    private ImageView preIV;
    private Button saveBtn;
    private Button nextBtn;
    private View videoContainer;
    private ImageView playIcon;
    private TextView noVideoTV;
    private FragmentActivity context;
    private TaskModel videoModel;
    private Bitmap videoImage;
    /**
     * Position of videoModel in videoList; nextVideo wraps it back to 0 after the last entry.
     */
    private int videoIndex;
    /**
     * True from the moment a save starts until its finish or fail callback runs on the main
     * thread; taps on save while it is true are ignored.
     */
    private Boolean downLoading = false;
    /**
     * Accumulated entries, unique by URL; entries are only appended, so the index of an earlier
     * entry never shifts.
     */
    private List<TaskModel> videoList = new ArrayList<>();

    //视频预览图的handler
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is the only one sent, by requestVideoImage after it sets videoImage; a
            // null frame leaves the preview empty and shows the no-video text.
            if (msg.what == 1) {
                preIV.setImageBitmap(videoImage);
                if (videoImage != null) {
                    noVideoTV.setVisibility(View.GONE);
                } else  {
                    noVideoTV.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so initViews, and its reset of
        // videoIndex to 0, runs only on the first call; later calls reuse the same widgets and
        // listeners.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_video, container, false);
            initViews(view);
        }
        // The activity is refreshed on each call because the toasts, the permission check and
        // MediaController all take it.
        context = getActivity();
        // Rebinding here restores the current entry after the view is reattached; both calls do
        // nothing harmful when the list is empty.
        setVideoContent();
        updateNextBtn();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 尝试获取一张视频截图作为视频预览图
     * @param url：视频地址
     */
    private void requestVideoImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap b;
                MediaMetadataRetriever retriever = null;
                try {
                    retriever = new MediaMetadataRetriever();
                    // Plain paths use the single-argument source; http, https and widevine URLs go
                    // through the header-map overload, here with an empty map.
                    if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("widevine://")) {
                        retriever.setDataSource(url);
                    } else {
                        //网络视频需要传入请求头
                        retriever.setDataSource(url, new Hashtable<String, String>());
                    }
                    // Asks for the sync frame closest to time 0 rather than an exact frame; if any
                    // of these calls throws, b ends up null and the handler shows the no-video
                    // text.
                    b = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } catch (RuntimeException ignore) {
                    // Logging is skipped once the fragment is no longer attached.
                    if (isAdded()) {
                        LogTool.error("获取视频截图失败！");
                        ignore.printStackTrace();
                    }
                    b = null;
                } finally {
                    // The decoder is freed whether or not a frame was taken.
                    if (retriever != null) {
                        try {
                            retriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A preview that comes after the user moved on to another video is dropped.
                if (videoModel != null && !url.equals(videoModel.getUrl())) {
                    return;
                }
                // videoImage is shared with the handler, which reads it on the main thread after
                // this message arrives.
                videoImage = b;
                Message m = new Message();
                m.what = 1;
                handler.sendMessage(m);
            }
        }).start();
    }

    /**
     * Runs once per inflated view: caches the widgets, hides the player and progress bar until
     * playback or a save begins, and wires the three click handlers.
     */
    private void initViews(View view) {
        videoIndex = 0;
        videoView = view.findViewById(R.id.video_view);
        saveBtn = view.findViewById(R.id.save_video_btn);
        nextBtn = view.findViewById(R.id.choose_next_btn);
        preIV = view.findViewById(R.id.pre_image);
        videoContainer = view.findViewById(R.id.video_container);
        playIcon = view.findViewById(R.id.play_icon);
        prgBar = view.findViewById(R.id.progress_bar);
        videoView.setVisibility(View.INVISIBLE);
        prgBar.setVisibility(View.INVISIBLE);
        noVideoTV = view.findViewById(R.id.no_video_text_view);
        noVideoTV.setVisibility(View.GONE);
        //设置播放事件
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo();
            }
        });
        //设置保存视频点击事件
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // videoModel is read at click time, so the save uses whichever entry is current
                // then, or null, which saveVideo reports with a toast.
                saveVideo(videoModel);
            }
        });
        nextBtn.setOnClickListener(v -> {
            nextVideo();
        });
    }

    //播放视频
    private void playVideo() {
        if (videoModel == null) {
            Tools.showToast("没有视频！", context);
            return;
        }
        // A tap toggles: pause if playing, otherwise start and swap the preview image and play
        // icon for the VideoView.
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
            videoView.setVisibility(View.VISIBLE);
            preIV.setVisibility(View.INVISIBLE);
            playIcon.setVisibility(View.INVISIBLE);
        }
    }
    //下一个视频
    private void nextVideo() {
        // Wraps around: with 3 entries and videoIndex 2 the next index is 3, which resets to 0,
        // and the button then reads 1/3.
        videoIndex = videoIndex + 1;
        if (videoIndex >= videoList.size()) {
            //到最后一个视频则重置为第一个
            videoIndex = 0;
        }
        // This check only fails for an empty list, where there is no entry to load.
        if (videoIndex < videoList.size()) {
            videoModel = videoList.get(videoIndex);
            // suspend releases the old stream before setVideoContent binds the next URL, and the
            // preview and play icon are shown again for the new entry.
            videoView.suspend();
            videoView.setVisibility(View.INVISIBLE);
            preIV.setVisibility(View.VISIBLE);
            playIcon.setVisibility(View.VISIBLE);
            setVideoContent();
        }
        nextBtn.setText("下一个视频(" + (videoIndex + 1) + "/" + videoList.size() + ")");
    }

    /**
     * Merges incoming entries, skipping any whose URL is already held: held A,B plus incoming B,C
     * adds only C. videoModel is re-read at videoIndex every time, but the button and player
     * refresh only when at least one entry was new, so a repeated identical batch does not restart
     * the preview.
     */
    public void updateVideoData(List<TaskModel> videoList) {
        int newCount = 0;
        for (TaskModel model : videoList) {
            if (!dataListContain(model)) {
                this.videoList.add(model);
                newCount ++;
            }
        }
        // Keeps videoModel null while the list is still empty.
        if (this.videoList.size() > videoIndex) {
            videoModel = this.videoList.get(videoIndex);
        } else {
            videoModel = null;
        }

        if (newCount > 0) {
            updateNextBtn();
            setVideoContent();
        }
    }

    /**
     * Linear scan comparing URLs with equals, so every held entry needs a non-null URL.
     */
    private Boolean dataListContain(TaskModel model) {
        for (TaskModel mm : videoList) {
            if (mm.getUrl().equals(model.getUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-blank origin key among the held entries, or null if none has one;
     * saveVideo uses it to fill an entry that lacks its own.
     */
    private String getOriginVideoKey() {
        String videoKey = null;
        for (TaskModel mm : videoList) {
            if (!StringUtil.isBlank(mm.getOriginVideoKey())) {
                videoKey = mm.getOriginVideoKey();
                break;
            }
        }
        return videoKey;
    }

    private void updateNextBtn() {
        // nextBtn is null until initViews has run; the list can grow before that, and onCreateView
        // calls this again once the widgets exist.
        if (nextBtn != null) {
            // With one entry or none there is nothing to cycle to, so the button is hidden; the
            // label is one-based, so index 1 of 4 reads 2/4.
            if (videoList.size() > 1) {
                nextBtn.setVisibility(View.VISIBLE);
                nextBtn.setText("下一个视频(" + (videoIndex + 1) + "/" + videoList.size() + ")");
            } else {
                nextBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    //设置视频相关内容
    private void setVideoContent() {
        // Does nothing until both the view and a current entry exist; updateVideoData and
        // onCreateView both call it, so whichever runs last binds the video.
        if (videoView != null && videoModel != null) {
            // A fresh controller anchored to the VideoView is attached on each bind.
            MediaController controller = new MediaController(context);
            controller.setAnchorView(videoView);
            Uri uri = Uri.parse(videoModel.getUrl());
            videoView.setMediaController(controller);
            videoView.setVideoURI(uri);
            try {
                // M3U8 playlists skip the preview frame and start playing at once; other URLs get
                // a frame grabbed on a worker thread.
                if (M3U8Downloader.isM3U8Url(videoModel.getUrl())) {
                    playVideo();
                } else {
                    requestVideoImage(videoModel.getUrl());
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void saveVideo(TaskModel tModel) {
        // An entry without its own origin key borrows the first one found in the list before it is
        // downloaded.
        if (tModel != null && StringUtil.isBlank(tModel.getOriginVideoKey())) {
            tModel.setOriginVideoKey(getOriginVideoKey());
        }
        String permissionName;
        // Android 13 and later check READ_MEDIA_IMAGES; older versions check
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionName = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        // Without the permission a dialog is shown whose second button opens the app's settings
        // page, and nothing is downloaded; this check runs before the null-entry check.
        if (!PermissionUtil.havePermission(context,permissionName)) {
            CommonAlert customAlert = new CommonAlert(context, "提示", "保存视频需要您授权存储权限", "取消", "去授权", new CommonAlert.ClickListener() {
                @Override
                public void onClick(int index) {
                    if (index == 1) {
                        PermissionUtil.goToAppDetailSetting(context);
                    }
                }
            });
            customAlert.setMessageCenter();
            customAlert.show();
            return;
        }
        if (tModel == null) {
            Tools.showToast("没有视频！", context);
            return;
        }
        // Only one save runs at a time; the flag is cleared in onFinish or onFail.
        if (downLoading) {
            return;
        }
        downLoading = true;
        saveBtn.setText(String.format("保存中(%d/100)", 0));
        prgBar.setVisibility(View.VISIBLE);
        DownLoadManager.getInstance().startDownLoadVideoTask(tModel, new DownLoadListener() {
            @Override
            public void onStart() {
                //下载任务开始
            }

            @Override
            public void onProgress(final int value) {
                //下载进度的回调
                Log.d("MyTag", "视频下载进度: " + value);
                // Each callback posts its UI work to the main looper, so the button and bar are
                // touched only on the main thread, whichever thread delivers the callback.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        saveBtn.setText(String.format("保存中(%d/100)", value));
                        prgBar.setProgress(value, true);
                    }
                };
                mainHandler.post(myRunnable);
            }

            @Override
            public void onFinish(final List<TaskModel> tModelList) {
                //下载完成的回调
                Log.d("MyTag", "视频下载完成: " + tModelList);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The saved path of the first returned entry goes to
                        // FileTools.scanMediaToPhotos; the flag is cleared last, which allows the
                        // next save.
                        FileTools.scanMediaToPhotos(tModelList.get(0).getSaveVideoPath(), context);
                        Tools.showToast("视频保存成功", context);
                        prgBar.setProgress(100, true);
                        saveBtn.setText("保存视频");
                        prgBar.setVisibility(View.INVISIBLE);
                        downLoading = false;
                    }
                };
                mainHandler.post(myRunnable);
            }

            @Override
            public void onFail(String errorInfo) {
                //下载失败
                Log.d("MyTag", "视频下载失败: " + errorInfo);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // On failure the button label is reset and the bar hidden, without setting
                        // its progress, and another save is allowed.
                        Tools.showToast("视频保存失败，请重试！", context);
                        saveBtn.setText("保存视频");
                        prgBar.setVisibility(View.INVISIBLE);
                        downLoading = false;
                    }
                };
                mainHandler.post(myRunnable);
            }
        });
    }



}
