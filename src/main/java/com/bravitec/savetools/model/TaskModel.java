/*
 * One download task: a media URL and kind, a generated file name, the local path and byte size
 * once fetched, and selected, done and success flags. Instances are written to and read from a
 * Parcel field by field in one fixed order, so they can pass between components. Helpers format
 * the size for display and build the gallery path a video is saved under.
 */
package com.bravitec.savetools.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravitec.savetools.utils.FileTools;

/**
 * One picture or video found on a page: its URL, the temp file it is downloaded to and its state.
 * Travels to ChooseActivity as an intent extra and is stored as JSON by SPTools.
 */
public class TaskModel implements Parcelable {
    private String url;
    private FileType type;
    /**
     * Set once from FileTools.createFileName(type) in the public constructor; there is no setter,
     * so the name stays fixed for the task's life.
     */
    private String fileName;
    /**
     * Null until setPath is called; Parcel carries a null string through unchanged.
     */
    private String path;
    /**
     * Size in bytes; getSize turns it into readable text.
     */
    private long bSize;
    /**
     * Must not be set to null through the setters, because writeToParcel unboxes all three flags
     * and would throw NullPointerException.
     */
    private Boolean selected = false;
    private Boolean done = false;
    private Boolean success = false;
    private String originVideoKey;

    /**
     * Private, so only reflection such as a JSON reader can use it; it leaves fileName and every
     * other field unset.
     */
    private TaskModel() {
    }

    public TaskModel(String url, FileType type) {
        this.url = url;
        this.type = type;
        this.fileName = FileTools.createFileName(type);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding a field means
     * changing both in step.
     */
    protected TaskModel(Parcel in) {
        url = in.readString();
        // valueOf throws on a null or unknown name, so the written name must be a FileType
        // constant.
        type = FileType.valueOf(in.readString());
        fileName = in.readString();
        path = in.readString();
        bSize = in.readLong();
        selected = in.readInt() == 1;
        done = in.readInt() == 1;
        success = in.readInt() == 1;
        originVideoKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        // Calling name() makes a null type throw here, so a task must have a type before it is
        // parcelled.
        dest.writeString(type.name());
        dest.writeString(fileName);
        dest.writeString(path);
        dest.writeLong(bSize);
        // Booleans travel as 1 or 0 and are read back by comparing with 1.
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(done ? 1 : 0);
        dest.writeInt(success ? 1 : 0);
        dest.writeString(originVideoKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR so the system can rebuild tasks, e.g. from an
     * intent extra.
     */
    public static final Creator<TaskModel> CREATOR = new Creator<TaskModel>() {
        @Override
        public TaskModel createFromParcel(Parcel in) {
            return new TaskModel(in);
        }

        @Override
        public TaskModel[] newArray(int size) {
            return new TaskModel[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public FileType getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getbSize() {
        return bSize;
    }

    public void setbSize(long bSize) {
        this.bSize = bSize;
    }

    //可读的文件大小，如 15KB
    public String getSize() {
        return FileTools.getPrintSize(bSize);
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getDone() {
        return done;
    }

    public void setDone(Boolean done) {
        this.done = done;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getOriginVideoKey() {
        return originVideoKey;
    }

    public void setOriginVideoKey(String originVideoKey) {
        this.originVideoKey = originVideoKey;
    }

    //视频保存到相册的路径
    public String getSaveVideoPath() {
        // Joins the two without adding a separator, so it relies on getSavePath ending in one.
        return FileTools.getSavePath() + fileName;
    }

    @Override
    public String toString() {
        return "TaskModel{url='" + url + "', type=" + type + ", fileName='" + fileName + "', path='" + path
                + "', bSize=" + bSize + ", selected=" + selected + ", done=" + done + ", success=" + success + "}";
    }
}
