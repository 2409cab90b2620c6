/*
 * Binds picture tasks to grid cells that show a size label, the image from the task's local file
 * path and a check overlay driven by the task's selected flag. A tap toggles that flag on the
 * shared TaskModel itself, rebinds the cell and then tells the ItemClickListener, which the owner
 * uses to recount selections.
 */
package com.bravitec.savetools.ChoosePage;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitec.savetools.R;
import com.bravitec.savetools.model.TaskModel;
import com.bravitec.savetools.utils.Tools;

import java.io.File;
import java.util.List;

public class ChoosePicAdapter extends RecyclerView.Adapter<ChoosePicAdapter.MyHolder>{

    /**
     * Held by reference, not copied, so the owner and this adapter see the same items and flags.
     */
    private List<TaskModel> list;
    private ItemClickListener listener;

    public ChoosePicAdapter(List<TaskModel> list){
        this.list = list;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_pic,parent,false);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Cell width is half the screen width reported by Tools.getScreenWidth minus 15, and
        // height is that width plus half of it, using integer division. Example: a screen width of
        // 1080 gives 525 and 787, both then passed through Tools.getDpSize.
        int width = (Tools.getScreenWidth(parent.getContext()))/2-15;
        int ratio = 2;

        layoutParams.height = Tools.getDpSize(width/ratio+width,parent.getContext());
        layoutParams.width = Tools.getDpSize(width,parent.getContext());

        view.setLayoutParams(layoutParams);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, @SuppressLint("RecyclerView") int position) {
        TaskModel task = list.get(position);

        holder.textView.setText(task.getSize());
        holder.IV.setImageURI(Uri.fromFile(new File(task.getPath())));

        if (task.getSelected()){
            holder.check.setVisibility(View.VISIBLE);
        }else{
            holder.check.setVisibility(View.INVISIBLE);
        }

        // Captures this bind's task and position. notifyItemChanged rebinds the cell so the check
        // overlay follows the new flag, and the listener is called only after the flag has
        // changed.
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean selected = task.getSelected();
                task.setSelected(!selected);

                notifyItemChanged(position);
                if (listener != null)
                    listener.clickItem(position,task);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Replaces the list reference and redraws every cell.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void refreshData(List<TaskModel> data) {
        this.list = data;
        notifyDataSetChanged();
    }

    class MyHolder extends RecyclerView.ViewHolder{

        ImageView IV;
        TextView textView;
        View contentView;
        LinearLayout check;

        public MyHolder(View view){
            super(view);
            contentView = view;

            IV = view.findViewById(R.id.item_img);
            textView = view.findViewById(R.id.item_size);
            check = view.findViewById(R.id.check_bg);
        }
    }

    public List<TaskModel> getList() {
        return list;
    }

    public void setList(List<TaskModel> list) {
        this.list = list;
    }

    public ItemClickListener getListener() {
        return listener;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Called after the task's selected flag has already been flipped.
     */
    public interface ItemClickListener{
        void clickItem(int position,TaskModel task);
    }
}
