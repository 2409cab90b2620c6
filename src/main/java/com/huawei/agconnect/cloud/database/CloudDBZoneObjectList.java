package com.huawei.agconnect.cloud.database;

import android.util.Log;

import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A list of CloudDBZoneObject query results backed by a native object list handle.
 */
public class CloudDBZoneObjectList<E extends CloudDBZoneObject> {
    private static final String TAG = "CloudDBZoneObjectList";

    /**
     * Zero means no native list, or one already released. Every public accessor throws
     * IllegalStateException while it is zero.
     */
    private long mNativeObjectListHandle = 0;

    private String mRegionName;

    /**
     * Read position for hasNext and next. get(int) does not move it.
     */
    private int pos = 0;
    /**
     * Get the number of the CloudDBZoneObject in the list.
     *
     * @return size of the list.
     */
    public int size() {
        if (mNativeObjectListHandle == 0) {
            throw new IllegalStateException("Native handle is invalid.");
        }
        return nativeSize(mNativeObjectListHandle);
    }

    /**
     * Get a CloudDBZoneObject from the List by position.
     *
     * @param position Index of the position.(Max value: the List size - 1)
     * @return CloudDBZoneObject.
     * @throws AGConnectCloudDBException Exception during getting the object.
     */
    public E get(int position) throws AGConnectCloudDBException {
        if (mNativeObjectListHandle == 0) {
            throw new IllegalStateException("Native handle is invalid.");
        }
        if (mRegionName.isEmpty()) {
            throw new IllegalStateException("Region name is empty.");
        }
        List<E> cloudDBZoneObjectList = new ArrayList<>(1);
        // The native call is expected to add at most one object. If it adds none, this method
        // returns null.
        nativeGet(mNativeObjectListHandle, position, cloudDBZoneObjectList);
        Log.i(TAG, "get: after nativeGetObjectFromCursor.");
        if (cloudDBZoneObjectList.isEmpty()) {
            Log.w(TAG, "get: cloudDBZoneObjectList is empty.");
            return null;
        } else {
            return cloudDBZoneObjectList.get(0);
        }
    }

    /**
     * Used to get the native object list handle.
     *
     * @return Native object list handle.
     */
    long getObjectListHandle() {
        return mNativeObjectListHandle;
    }

    public boolean hasNext() {
        if (mNativeObjectListHandle == 0) {
            throw new IllegalStateException("Native handle is invalid.");
        }
        // size() queries the native list on every call.
        return pos < size();
    }

    public E next() throws AGConnectCloudDBException {
        if (mNativeObjectListHandle == 0) {
            throw new IllegalStateException("Native handle is invalid.");
        }
        if (pos >= size()) {
            Log.w(TAG, "next: there is no next element, size: " + size() + " pos: " + pos);
            throw new NoSuchElementException("There is no next element.");
        }
        // If get throws, pos is not advanced and the same position is retried. A null result still
        // advances it.
        E nextCloudDBZoneObject = get(pos);
        pos++;
        return  nextCloudDBZoneObject;
    }

    /**
     * Used to release the native object.
     *
     * @return Whether the objects are released successfully.
     */
    boolean release() {
        // Returns true when no handle was held. After release the handle is 0, so later accessors
        // throw.
        boolean ret = true;
        if (mNativeObjectListHandle != 0) {
            ret = nativeRelease(mNativeObjectListHandle);
            mNativeObjectListHandle = 0;
        }
        return ret;
    }

    /**
     * Used to set the native object list handle.
     *
     * @param handle Native object list handle.
     */
    void setNativeHandle(long handle) {
        // Overwrites the handle without releasing the one held before.
        mNativeObjectListHandle = handle;
    }

    private CloudDBZoneObjectList() {
    }

    CloudDBZoneObjectList(String regionName, long fetchRequestHandle) {
        mRegionName = regionName;
        mNativeObjectListHandle = nativeCreate(fetchRequestHandle);
    }

    private native void nativeGet(long cursorHandle, int position, List<E> cloudDBZoneObjectList) throws AGConnectCloudDBException;

    private native int nativeSize(long cursorId);

    private static native long nativeCreate(long fetchRequestHandle);

    private static native boolean nativeRelease(long objectListHandle);
}
