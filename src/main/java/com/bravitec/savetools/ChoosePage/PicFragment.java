/*
 * Picture page: a two-column grid of ChoosePicAdapter cells over an accumulating task list, plus a
 * save button labelled with the selected and total counts. updatePicData may run before the view
 * exists; its tasks are still stored and appear once setupRecycleView hands the same list to the
 * adapter. Saving needs the media or storage permission and then sends the selected tasks to
 * FileTools.saveTaskFiles.
 */
package com.bravitec.savetools.ChoosePage;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitec.savetools.R;
import com.bravitec.savetools.alert.CommonAlert;
import com.bravitec.savetools.model.TaskModel;
import com.bravitec.savetools.utils.FileTools;
import com.bravitec.savetools.utils.PermissionUtil;
import com.bravitec.savetools.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class PicFragment extends Fragment {

    private FragmentActivity context;
    /**
     * Cached so the layout is inflated and initViews runs only once, even when the ViewPager asks
     * this fragment for its view again.
     */
    private View view;

    private Button saveBtn;
    private RecyclerView recyclerView;
    private GridLayoutManager recyclerLayoutManager;

    /**
     * Shared by reference with the adapter, so additions and selection flags made on either side
     * are seen by both.
     */
    private List<TaskModel> dataList = new ArrayList<>();

    private ChoosePicAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_pic, container, false);
            initViews(view);
        }

        context = getActivity();

        return view;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recycle_choose);
        saveBtn = view.findViewById(R.id.save_pic_btn);

        setupRecycleView();
        setSaveBtnText();

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePicAction();
            }
        });
    }

    private void savePicAction() {
        String permissionStr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Unlike ChooseActivity, this does not request a missing permission. Button 1 opens the
        // app's settings page, and the save stops either way.
        if (!PermissionUtil.havePermission(context,permissionStr)){

            CommonAlert commonAlert = new CommonAlert(context, "提示", "保存图片需要您授权存储权限",
                    "取消", "去授权", new CommonAlert.ClickListener() {
                @Override
                public void onClick(int btn) {
                    switch (btn) {
                        case 1:
                            PermissionUtil.goToAppDetailSetting(context);
                            break;
                    }
                }
            });
            commonAlert.setMessageCenter();
            commonAlert.show();

            return;
        }

        List<TaskModel> saveList = new ArrayList<>();
        for (TaskModel taskModel : dataList) {
            if (taskModel.getSelected()) saveList.add(taskModel);
        }

        // Nothing selected gives a toast and no save.
        if (saveList.size() == 0){
            Tools.showToast("请选择图片",context);
            return;
        }

        FileTools.saveTaskFiles(saveList,context);
    }

    private void setupRecycleView() {
        recyclerLayoutManager = new GridLayoutManager(context, 2, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        adapter = new ChoosePicAdapter(dataList);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new ChoosePicAdapter.ItemClickListener() {
            @Override
            public void clickItem(int position, TaskModel task) {
                setSaveBtnText();
            }
        });
    }

    /**
     * Counts selected tasks on each call. An empty list returns early and leaves the button's
     * layout text. Example: 3 of 10 selected gives "(3/10)" before the label text.
     */
    private void setSaveBtnText() {
        if (dataList.size() == 0) return;

        int choosed = 0;
        for (TaskModel taskModel : dataList) {
            if (taskModel.getSelected()) choosed++;
        }
        saveBtn.setText(String.format("(%d/%d)保存图片", choosed, dataList.size()));
    }

    /**
     * Appends each task whose URL is not yet present, in input order; tasks already held keep
     * their place and selection. Example: holding A and B, an input of A and C adds only C. The
     * refresh is skipped when the views are not ready or nothing was added.
     */
    public void updatePicData(List<TaskModel> taskList) {
        int updated = 0;
        for (TaskModel taskModel : taskList) {
            if (!dataListContain(taskModel)){
                dataList.add(taskModel);
                updated++;
            }
        }

        if (recyclerView == null || adapter == null || updated <= 0) return;

        // Read before the refresh and restored after it, so the full redraw does not make the grid
        // jump.
        int position = recyclerLayoutManager.findFirstVisibleItemPosition();

        adapter.refreshData(dataList);
        recyclerLayoutManager.scrollToPosition(position);

        setSaveBtnText();
    }

    /**
     * Linear scan comparing URLs with equals, so each held task needs a non-null URL.
     */
    private Boolean dataListContain(TaskModel task) {
        for (TaskModel taskModel : dataList) {
            if (taskModel.getUrl().equals(task.getUrl())) return true;
        }
        return false;
    }

    public void selectAll(Boolean value) {
        for (TaskModel taskModel : dataList) {
            taskModel.setSelected(value);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        setSaveBtnText();
    }
}
