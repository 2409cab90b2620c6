/*
 * Shows downloaded media for selection on two ViewPager pages with tabs, pictures at index 0 and
 * videos at index 1. The first TaskModel list comes from the intent's "dataList" extra. Later
 * lists come through DownLoadManager's result listener, are kept in the dataList field and are
 * replayed on the main thread by mainHandler. Each list passes through updateData, which splits
 * and orders it and hands the parts to PicFragment and VideoFragment.
 */
package com.bravitec.savetools.ChoosePage;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bravitec.savetools.Listener.DownLoadUpdateResultListener;
import com.bravitec.savetools.R;
import com.bravitec.savetools.alert.CommonAlert;
import com.bravitec.savetools.model.FileType;
import com.bravitec.savetools.model.TaskModel;
import com.bravitec.savetools.utils.DownLoadManager;
import com.bravitec.savetools.utils.FileTools;
import com.bravitec.savetools.utils.SPTools;
import com.bravitec.savetools.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "MyTag";
    private ImageButton backBtn;
    private Button chooseAllBtn;
    private TabLayout optionTab;
    private ViewPager chooseVP;
    private PicFragment picFragment;
    private VideoFragment videoFragment;
    /**
     * Tags both runtime permission requests; onRequestPermissionsResult acts only on this value.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Select-all state of the picture page, false on creation and flipped by chooseAllAction,
     * which brings the button label and every selection in line with it.
     */
    private Boolean chooseAllTag;

    /**
     * Latest full task list, written by getBundleData or by the download listener and read when
     * mainHandler handles message 1. If several results arrive before the handler runs, each
     * message is processed with the newest list.
     */
    private List<TaskModel> dataList;
    /**
     * Bound to the main looper so updateData, which changes fragment views, runs on the UI thread
     * whatever thread delivers a listener result.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                updateData(dataList);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatusBar(this);
        setContentView(R.layout.activity_choose);

        chooseAllTag = false;

        backBtn = findViewById(R.id.back_btn);
        chooseAllBtn = findViewById(R.id.nav_right_button);
        backBtn.setOnClickListener(this);
        chooseAllBtn.setOnClickListener(this);

        optionTab = findViewById(R.id.topOption);
        chooseVP = findViewById(R.id.chooseVP);

        setupTopTab();
        setupViewPager();
        optionTab.setupWithViewPager(chooseVP);

        // Must follow setupViewPager, because updateData calls picFragment and videoFragment,
        // which are null until that method creates them.
        getBundleData();

        // Replaces any listener set earlier on the shared manager; the callback only stores the
        // list and posts message 1.
        DownLoadManager.getInstance().setUpdateResultListener(new DownLoadUpdateResultListener() {
            @Override
            public void onLatestResult(List<TaskModel> _dataList) {
                dataList = _dataList;
                mainHandler.sendEmptyMessage(1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //首次进入时检查一下权限
        if (!SPTools.isCheckedStoragePermission(this)) {
            checkPermission();
            // The flag is set right after the check whatever the user answers, so later resumes
            // skip the check even if permission was refused.
            SPTools.setCheckedStoragePermission(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager outlives this screen, so it stops sending results here once it is gone.
        DownLoadManager.getInstance().setUpdateResultListener(null);
    }

    /**
     * A null or empty "dataList" extra returns early, leaving both pages and the field unchanged.
     * When the split finds at least one video, the pager opens on the video page instead.
     */
    private void getBundleData() {
        Bundle bundle = getIntent().getExtras();
        List<TaskModel> taskList = bundle.getParcelableArrayList("dataList");

        if (taskList == null || taskList.size() == 0) {
            return;
        }

        dataList = taskList;

        if (updateData(taskList)) {
            chooseVP.setCurrentItem(1);
        }
    }

    /**
     * Returns whether any video remains after the split. Pictures with a size below 1 are dropped,
     * and those larger than 10000 come first. The rest, including exactly 10000, follow, and each
     * group keeps its input order. Non-pictures whose URL contains ".gif" are dropped. Example:
     * picture sizes 500, 20000, 0, 15000 end up ordered 20000, 15000, 500.
     */
    private boolean updateData(List<TaskModel> taskList) {
        List<TaskModel> picList = new ArrayList<>();
        List<TaskModel> smallPicList = new ArrayList<>();
        List<TaskModel> videoList = new ArrayList<>();

        for (TaskModel task : taskList) {
            if (task.getType() == FileType.PIC && task.getbSize() < 1) {
                continue;
            }

            if (task.getType() == FileType.PIC) {
                //大于10000字节的图片排在前面
                if (task.getbSize() > 10000) {
                    picList.add(task);
                } else {
                    smallPicList.add(task);
                }

            } else {
                if (!task.getUrl().contains(".gif")) {
                    videoList.add(task);
                }
            }
        }

        picList.addAll(smallPicList);

        // PicFragment.updatePicData appends only tasks with URLs it does not yet hold, so passing
        // the same list again adds no duplicates.
        picFragment.updatePicData(picList);
        videoFragment.updateVideoData(videoList);

        return videoList.size() > 0;
    }

    private void setupTopTab() {
        optionTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabSelected: " + tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Reuses fragments made by an earlier call and adds them in a fixed order, picture page first.
     * setCurrentItem(1) in getBundleData and the position 0 test in onPageSelected rely on that
     * order.
     */
    private void setupViewPager() {
        List<Fragment> dataList = new ArrayList<>();

        if (picFragment == null) {
            picFragment = new PicFragment();
        }

        if (videoFragment == null) {
            videoFragment = new VideoFragment();
        }

        dataList.add(picFragment);
        dataList.add(videoFragment);

        ChooseFragmentAdapter chooseFragmentAdapter = new ChooseFragmentAdapter(getSupportFragmentManager(), dataList);
        chooseVP.setAdapter(chooseFragmentAdapter);

        chooseVP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d(TAG, "onPageScrolled: position = " + position);
            }

            @Override
            public void onPageSelected(int position) {
                //仅图片页面全选
                if (position == 0) {
                    chooseAllBtn.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the button's space in the layout while the video page shows.
                    chooseAllBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        int ID = v.getId();
        switch (ID) {
            case R.id.back_btn:
                backAction();
                break;
            case R.id.nav_right_button:
                chooseAllAction();
                break;
            default:
                break;
        }
    }

    private void backAction() {
        finish();
    }

    /**
     * The null guard protects the boxed Boolean before unboxing. Each tap flips the state and sets
     * every picture's selection to match, overwriting choices made by hand.
     */
    private void chooseAllAction() {
        if (chooseAllTag == null) chooseAllTag = false;
        chooseAllTag = !chooseAllTag;
        chooseAllBtn.setText(chooseAllTag ? "取消全选" : "全选");
        picFragment.selectAll(chooseAllTag);
    }

    /**
     * Checks READ_MEDIA_IMAGES on API 33 (TIRAMISU) and later and WRITE_EXTERNAL_STORAGE before
     * that, and shows a prompt when the permission is missing. Any exception is printed and
     * swallowed, so a failing check just skips the prompt.
     */
    private void checkPermission() {
        try {
            //sdk版本
            int mSDK = Build.VERSION.SDK_INT;
            String[] permission;

            if (mSDK >= Build.VERSION_CODES.TIRAMISU) {
                permission = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            } else {
                permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

            }
            if (ActivityCompat.checkSelfPermission(this, permission[0]) != PackageManager.PERMISSION_GRANTED) {

                CommonAlert commonAlert = new CommonAlert(this, "提示", "保存图片或者视频需要您授权存储权限", "取消", "去授权", new CommonAlert.ClickListener() {
                    @Override
                    public void onClick(int btn) {
                        switch (btn) {
                            // Only button value 1 requests access: image and video media on API 33
                            // and later, or read and write storage before that. Other values do
                            // nothing here.
                            case 1:
                                if (mSDK >= Build.VERSION_CODES.TIRAMISU) {
                                    ActivityCompat.requestPermissions(ChooseActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, REQUEST_CODE);
                                } else {
                                    ActivityCompat.requestPermissions(ChooseActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                }
                                break;
                        }
                    }
                });
                commonAlert.setMessageCenter();
                commonAlert.show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE:
                // Only the first result decides, which is READ_MEDIA_IMAGES or
                // READ_EXTERNAL_STORAGE as requested. An empty array, as for an interrupted
                // request, skips FileTools.makePhotoDirection.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    FileTools.makePhotoDirection();
                }
                break;
            default:
                break;
        }
    }


}
