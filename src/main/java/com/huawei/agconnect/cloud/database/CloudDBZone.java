/*
 * Wraps one native database zone handle and offers batch upserts and deletes, object queries,
 * unsynced local queries, aggregate queries, snapshot subscriptions and retried transactions on
 * top of native methods keyed by mNativeNSHandle. Public methods check their arguments on the
 * caller's thread. Except for subscribeSnapshot, they then do the native work inside
 * Tasks.callInBackground, so a failed handle check or native error shows up as a failed Task
 * rather than a thrown exception. Query paths share one order: generate the query condition,
 * obtain a FetchRequest, call native code, then destroy the request in a finally block. Upsert and
 * delete turn objects into native handles first, and release them if a conversion or the capacity
 * check fails. The zone config decides query encryption, whether capacity is checked, and whether
 * snapshots and transactions are allowed.
 */
package com.huawei.agconnect.cloud.database;

import android.util.Log;

import androidx.annotation.NonNull;

import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built only from a region name and a config. The native handle starts at 0, so
 * every operation that calls checkCloudDBZoneHandle fails until mNativeNSHandle holds a non-zero
 * value.
 */
public class CloudDBZone {
    /**
     * Minimum number of fields that can be set during multi-column subscription
     */
    private static final int MIN_SUBSCRIBE_FIELD_COUNT = 1;

    /**
     * Maximum number of attempts of a transaction
     */
    private static final int MAX_FAILED_COUNT = 5;

    /**
     * Maximum number of fields that can be set during multi-column subscription
     */
    private static final int MAX_SUBSCRIBE_FIELD_COUNT = 5;

    /**
     * Array size limit on the objects to be upserted, deleted or verified.
     */
    private static final int MAX_OBJECT_LIST_SIZE = 1000;

    /**
     * Data size limit on the objects to be verified in a transaction: 5 * 1024 * 1024.
     */
    private static final int MAX_QUERY_OBJECT_LIST_CAPACITY = 5 * 1024 * 1024;

    /**
     * Data size limit on the objects to be upserted or deleted: 2 * 1024 * 1024.
     */
    private static final int MAX_OBJECT_LIST_CAPACITY = 2 * 1024 * 1024;
    
    private static final String TAG = "CloudDBZone";

    /**
     * subscribeSnapshot adds each handler here, callBack removes them, and hasSnapshot reports
     * whether any remain.
     */
    private final List<ListenerHandler> listenerHandlers = new ArrayList<>();

    /**
     * Zero means the zone is not usable: checkCloudDBZoneHandle throws on it, and
     * releaseNSResources resets it to zero.
     */
    private long mNativeNSHandle = 0;

    /**
     * Passed to query condition generation, object lists and listener handlers, so everything
     * built here is tied to this region.
     */
    private String mRegionName;

    /**
     * Read by the snapshot, transaction, capacity and encryption decisions. The constructor's
     * value is not replaced anywhere in this class.
     */
    private CloudDBZoneConfig mCloudDBZoneConfig = null;
    
    /**
     * Returned by getID and cleared by releaseNSResources. The ID filled in by
     * nativeAddSnapshotListener goes into a local array, not into this field.
     */
    private String mCloudDBZoneID;

    /**
     * Given to every ListenerHandler made in subscribeSnapshot. Its overridden method removes the
     * handler it receives from listenerHandlers, which keeps hasSnapshot accurate.
     */
    private final ListenerHandler.a callBack = new ListenerHandler.a() {
        @Override
        public void a(ListenerHandler handler) {
            remove(handler);
        }
    };

    /**
     * Package-private, so zones are created from inside this package. It stores only the region
     * and config and leaves the native handle at 0.
     */
    CloudDBZone(String regionName, CloudDBZoneConfig cloudDBZoneConfig) {
        mRegionName = regionName;
        mCloudDBZoneConfig = cloudDBZoneConfig;
    }
    
    /**
     * Adds or updates a batch of CloudDBZoneObjects.
     *
     * @param objectList collection of CloudDBZoneObjects to be added or updated.
     * @return number of the added or updated CloudDBZoneObjects.
     */
    public Task<Integer> executeUpsert(@NonNull final List<? extends CloudDBZoneObject> objectList) {
        e.a(objectList, "The object list must not be null.");
        // Checked before the task starts, so an oversized list throws IllegalArgumentException at
        // the caller instead of failing the Task.
        if (objectList.size() > MAX_OBJECT_LIST_SIZE) {
            throw new IllegalArgumentException("The size of object list exceeds the limit.");
        }
        if (!b.a(objectList)) {
            throw new IllegalArgumentException("Only one object type is supported for batch operations.");
        }
        // Everything inside call() runs on a background thread; exceptions thrown there fail the
        // returned Task.
        return Tasks.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws AGConnectCloudDBException {
                // The handle check comes before the empty-list shortcut, so an unopened zone fails
                // even for an empty list.
                checkCloudDBZoneHandle();
                if (objectList.isEmpty()) {
                    Log.w(TAG, "executeUpsert: objectList is empty when executeUpsert!");
                    return 0;
                }

                // One slot per object. generateNativeHandles fills the slots in list order and
                // releases them before rethrowing if a conversion or the capacity check fails.
                long[] mCloudDBObjectHandles = new long[objectList.size()];
                // The first element's type name stands for the whole batch, which relies on the
                // single-type check done before the task.
                String objectTypeName = objectList.get(0).getObjectTypeName();
                generateNativeHandles(objectList, mCloudDBObjectHandles);

                Log.i(TAG, "executeUpsert: before nativeUpsert!");
                // The count comes straight from the native layer; no Java-side release of the
                // handles follows the call.
                int upsertSize = nativeUpsert(mNativeNSHandle, objectTypeName, mCloudDBObjectHandles);
                Log.i(TAG, "executeUpsert: after nativeUpsert!");
                return upsertSize;
            }
        });
    }

    /**
     * Adds or updates a CloudDBZoneObject.
     *
     * @param cloudDBZoneObject a CloudDBZoneObject to be added or updated.
     * @return result of adding or updating the CloudDBZoneObject.
     */
    public Task<Integer> executeUpsert(@NonNull CloudDBZoneObject cloudDBZoneObject) {
        e.a(cloudDBZoneObject, "CloudDBZoneObject must not be null.");
        // Wraps the object in a one-element list so that it takes the batch path and is subject to
        // its limits and checks.
        List<CloudDBZoneObject> cloudDBZoneObjectList = new ArrayList<>(1);
        cloudDBZoneObjectList.add(cloudDBZoneObject);
        return executeUpsert(cloudDBZoneObjectList);
    }

    /**
     * Deletes a batch of CloudDBZoneObjects in batches.
     *
     * @param objectList a batch of CloudDBZoneObjects to be deleted.
     * @return number of CloudDBZoneObjects that are deleted.
     */
    public Task<Integer> executeDelete(final @NonNull List<? extends CloudDBZoneObject> objectList) {
        e.a(objectList, "The object list must not be null.");
        // Same synchronous size check as executeUpsert; exactly 1000 objects are still accepted.
        if (objectList.size() > MAX_OBJECT_LIST_SIZE) {
            throw new IllegalArgumentException("The size of object list exceeds the limit.");
        }
        if (!b.a(objectList)) {
            throw new IllegalArgumentException("Only one object type is supported for batch operations.");
        }
        return Tasks.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws AGConnectCloudDBException {
                // As in upsert, an unopened zone fails the Task before the empty list is
                // considered.
                checkCloudDBZoneHandle();
                if (objectList.isEmpty()) {
                    Log.w(TAG, "executeDelete: the object list is empty.");
                    return 0;
                }

                long[] mCloudDBObjectHandles = new long[objectList.size()];
                // The type name is taken from the first element, matching the single-type rule
                // checked earlier.
                String objectTypeName = objectList.get(0).getObjectTypeName();
                generateNativeHandles(objectList, mCloudDBObjectHandles);

                Log.i(TAG, "executeDelete: before nativeDelete!");
                // Deletion is driven by native handles built from the objects' data, not by Java
                // references to them.
                int deleteSize = nativeDelete(mNativeNSHandle, objectTypeName, mCloudDBObjectHandles);
                Log.i(TAG, "executeDelete: after nativeDelete!");
                return deleteSize;
            }
        });
    }

    /**
     * Deletes a CloudDBZoneObject.
     *
     * @param cloudDBZoneObject a CloudDBZoneObject to be deleted.
     * @return result of deleting the CloudDBZoneObject.
     */
    public Task<Integer> executeDelete(@NonNull CloudDBZoneObject cloudDBZoneObject) {
        e.a(cloudDBZoneObject, "CloudDBZoneObject must not be null.");
        List<CloudDBZoneObject> cloudDBZoneObjectList = new ArrayList<>(1);
        // A single delete goes through the batch path, so it shares the batch validation and
        // empty-list handling.
        cloudDBZoneObjectList.add(cloudDBZoneObject);
        return executeDelete(cloudDBZoneObjectList);
    }

    /**
     * Queries a collection of CloudDBZoneObjects using the specified query conditions.
     *
     * @param cloudDBZoneQuery cloud database zone query
     * @param cloudDBZoneQueryPolicy data query strategy, which converges on the cloud, local, or cloud first
     * @param <T> type of the collection of {@code CloudDBZoneObject}
     * @return data set queried
     */
    public <T extends CloudDBZoneObject> Task<CloudDBZoneSnapshot<T>> executeQuery(
            final @NonNull CloudDBZoneQuery<T> cloudDBZoneQuery,
            final  @NonNull CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy) {
        e.a(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        e.a(cloudDBZoneQueryPolicy, "Query policy must not be null.");
        // Only the null checks happen on the caller's thread; the handle check and the native
        // query run in the background.
        return Tasks.callInBackground(new Callable<CloudDBZoneSnapshot<T>>() {
            @Override
            public CloudDBZoneSnapshot<T> call() throws AGConnectCloudDBException {
                checkCloudDBZoneHandle();
                final CloudDBZoneSnapshot<T> zoneSnapShot = new CloudDBZoneSnapshot<>();

                // The encryption flag depends on both the config and this policy; see
                // isNeedEncrypt for the cases.
                boolean needCloudEncrypt = isNeedEncrypt(mCloudDBZoneConfig, cloudDBZoneQueryPolicy);
                // This must run before getFetchRequest, so that the request is built from the
                // condition generated for this region and handle.
                cloudDBZoneQuery.generateQueryCondition(mRegionName, mNativeNSHandle, needCloudEncrypt);
                FetchRequest fetchRequest = null;
                try {
                    fetchRequest = cloudDBZoneQuery.getFetchRequest();
                    // The object list is bound to the fetch handle. The native query fills it
                    // through getObjectListHandle and writes snapshot metadata directly into
                    // zoneSnapShot.
                    CloudDBZoneObjectList<T> objectList = new CloudDBZoneObjectList<>(mRegionName, fetchRequest.getFetchHandle());
                    nativeQueryObjectList(mNativeNSHandle, fetchRequest.getFetchHandle(), cloudDBZoneQueryPolicy.getIndex(),
                        objectList.getObjectListHandle(), zoneSnapShot);
                    Log.i(TAG, "executeQuery: after native query.");
                    // The objects are attached only after the native call returns, so the snapshot
                    // never exposes a list that is still being filled.
                    zoneSnapShot.setSnapshotObjects(objectList);
                    return zoneSnapShot;
                } catch (AGConnectCloudDBException e) {
                    // Only an INDEX_NOT_FOUND code gets a new message. With the empty operation
                    // text it reads "query with pagination from the cloud database failed: <index>
                    // no such index for query."
                    throw modifyQueryExceptionMessage(cloudDBZoneQuery, "", e);
                } finally {
                    // Runs on both success and failure. fetchRequest is still null only if
                    // building the condition or the request threw, and then there is nothing to
                    // destroy.
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    /**
     * Queries a collection of CloudDBZoneObjects in the local database using the specified query conditions.
     *
     * @param cloudDBZoneQuery cloud database zone query
     * @param <T> type of the collection of CloudDBZoneObject
     * @return data set queried from the local database
     */
    public <T extends CloudDBZoneObject> Task<CloudDBZoneSnapshot<T>> executeQueryUnsynced(final @NonNull CloudDBZoneQuery<T> cloudDBZoneQuery) {
        e.a(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        // Both the handle check and the pagination rejection run inside the task, so they fail the
        // Task instead of throwing at the caller.
        return Tasks.callInBackground(new Callable<CloudDBZoneSnapshot<T>>() {
            @Override
            public CloudDBZoneSnapshot<T> call() throws AGConnectCloudDBException {
                checkCloudDBZoneHandle();

                FetchRequest fetchRequest = null;
                try {
                    // Paginated queries are rejected before any condition is generated or any
                    // native resource is allocated.
                    if (cloudDBZoneQuery.getPaginateFlag()) {
                        throw new IllegalArgumentException("The query condition of pagination does not support query of unsynchronized objects.");
                    }
                    // This validity check runs here only; executeQuery goes straight to condition
                    // generation.
                    cloudDBZoneQuery.checkQueryConditionValidity();
                    // The condition must be generated before getFetchRequest, which reads it; the
                    // query reads local objects only.
                    cloudDBZoneQuery.generateQueryCondition(mRegionName, mNativeNSHandle,
                            isNeedEncrypt(mCloudDBZoneConfig, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY));
                    fetchRequest = cloudDBZoneQuery.getFetchRequest();

                    // The object list borrows the fetch handle, and the finally block destroys
                    // that handle after the list has been filled.
                    CloudDBZoneObjectList<T> objectList = new CloudDBZoneObjectList<>(mRegionName, fetchRequest.getFetchHandle());
                    nativeQueryUnsynced(mNativeNSHandle, fetchRequest.getFetchHandle(), objectList.getObjectListHandle());

                    CloudDBZoneSnapshot<T> snapShot = new CloudDBZoneSnapshot<>();
                    snapShot.setSnapshotObjects(objectList);
                    // Unsynced objects are by definition local, so the snapshot is always marked
                    // as not coming from the cloud.
                    snapShot.setIsFromCloud(false);
                    // Pending writes are reported whenever any unsynced object was found; an empty
                    // result gives false.
                    snapShot.setHasPendingWrites(objectList.size() != 0);

                    return snapShot;
                } finally {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    /**
     * Adds a listener to a database zone snapshot and returns the {@code listenerHandler} of the listener.
     *
     * The listener can listen to a maximum of five fields in the database zone snapshot.
     * Equality query conditions does not support the Text field to be subscribed to.
     *
     * @param cloudDBZoneQuery cloud database zone query
     * @param cloudDBZoneQueryPolicy query policy of the database zone
     * @param listener listener to the database zone snapshot
     * @param <T> type of the collection of CloudDBZoneObjects
     * @return listener handler to the database zone snapshot
     * @throws AGConnectCloudDBException If the subscription fails
     * @throws IllegalArgumentException If there is a problem with the cloud database or the subscription object does not meet the requirements.
     */
    public <T extends CloudDBZoneObject> ListenerHandler subscribeSnapshot(@NonNull CloudDBZoneQuery<T> cloudDBZoneQuery,
            final CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy, @NonNull final OnSnapshotListener<T> listener) throws AGConnectCloudDBException {
        e.a(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        e.a(listener, "Listener must not be null.");
        e.a(cloudDBZoneQueryPolicy, "Query policy must not be null.");
        // Unlike the execute methods, everything here runs on the caller's thread, so each failure
        // is thrown directly.
        if (mCloudDBZoneConfig.getSyncProperty() != CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE) {
            throw new IllegalArgumentException("Snapshot only support cloud cache mode.");
        }
        // Snapshots need a cloud-backed policy; the local-only policy is refused even in cloud
        // cache mode.
        if (cloudDBZoneQueryPolicy == CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY) {
            throw new IllegalArgumentException("Invalid query policy because POLICY_QUERY_FROM_LOCAL_ONLY is not supported.");
        }
        // The handle check comes after the mode and policy checks, so an unsupported request fails
        // on those first even when the zone is unopened.
        checkCloudDBZoneHandle();
        boolean needCloudEncrypt = isNeedEncrypt(mCloudDBZoneConfig, cloudDBZoneQueryPolicy);

        cloudDBZoneQuery.generateQueryCondition(mRegionName, mNativeNSHandle, needCloudEncrypt);
        FetchRequest fetchRequest = cloudDBZoneQuery.getFetchRequest();

        try {
            // The subscription rules are applied to the condition JSON built by the preceding two
            // calls. A JSONException from parsing becomes an IllegalArgumentException with no
            // message.
            checkSubscribeQuery(fetchRequest.getQueryCondition());
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
        // Called only after the condition has passed the subscription checks.
        fetchRequest.generateSnapshotCondition();

        // A one-element array used as an output parameter, filled by the native call with the ID
        // that the handler is built with.
        String[] cloudDBZoneID = new String[1];
        nativeAddSnapshotListener(mNativeNSHandle, fetchRequest.getFetchHandle(), cloudDBZoneQueryPolicy.getIndex(), listener, cloudDBZoneID);
        // The handler receives the current native handle and callBack, which lets it remove itself
        // from listenerHandlers.
        ListenerHandler handler = new ListenerHandler(mRegionName, mNativeNSHandle, cloudDBZoneID[0], callBack);
        listenerHandlers.add(handler);
        return handler;
    }

    /**
     * Executes average aggregation query.
     *
     * @param cloudDBZoneQuery query operator that gets the conditions for query object fragments in the cloud.
     * @param fieldName name of a field of CloudDBZoneObject.
     * @param queryPolicy query policy.
     * @return result of aggregation query.
     */
    public Task<Double> executeAverageQuery(@NonNull final CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery,
                                            @NonNull final String fieldName,
                                            @NonNull final CloudDBZoneQuery.CloudDBZoneQueryPolicy queryPolicy) {
        e.a(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        e.a(queryPolicy, "Query policy must not be null.");
        e.a(fieldName, "Field name must not be null.");
        // The three null checks run synchronously; the handle check and the query happen in the
        // task.
        return Tasks.callInBackground(new Callable<Double>() {
            @Override
            public Double call() throws AGConnectCloudDBException {
                FetchRequest fetchRequest = null;
                // The handle check sits before the try block, so its exception skips the catch and
                // the finally block, and no fetch request exists at that point.
                checkCloudDBZoneHandle();

                try {
                    boolean needCloudEncrypt = isNeedEncrypt(mCloudDBZoneConfig, queryPolicy);
                    // Builds a request for the AVG aggregate on fieldName, using the same
                    // encryption decision as the other queries.
                    fetchRequest = cloudDBZoneQuery.getAggregateFetchRequest(fieldName, AggregateQueryType.AVG, mRegionName, mNativeNSHandle, needCloudEncrypt);
                    CloudDBZoneQuery.AggregateQueryResult<Number> aggregateQueryResult = new CloudDBZoneQuery.AggregateQueryResult<Number>();
                    nativeAggregateQuery(mNativeNSHandle, fetchRequest.getFetchHandle(), fieldName, queryPolicy.getIndex(), AggregateQueryType.AVG.b(), aggregateQueryResult);

                    Number result = aggregateQueryResult.getNumberResult();
                    // A null native result yields 0.0. executeCountQuery returns null in that
                    // case, and the max, min and sum variants return the Number unchanged.
                    return result == null ? 0 : result.doubleValue();
                } catch (AGConnectCloudDBException e) {
                    // Inline equivalent of modifyQueryExceptionMessage with the AVG operation
                    // text: only INDEX_NOT_FOUND is rewritten, and it keeps its code.
                    int errorCode = e.getCode();
                    if (errorCode == ErrorCode.INDEX_NOT_FOUND.a()) {
                        String errorMsg = buildErrorMsgForPaginateQuery(AggregateQueryType.AVG.a(), cloudDBZoneQuery.getIndexByQueryCondition());
                        throw new AGConnectCloudDBException(errorMsg, errorCode);
                    } else {
                        throw e;
                    }
                } finally {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    /**
     * Execute count query.
     *
     * @param cloudDBZoneQuery query operator that gets the conditions for query object fragments in the cloud.
     * @param fieldName name of a field of CloudDBZoneObject.
     * @param queryPolicy query policy.
     * @return Query result set.
     */
    public Task<Long> executeCountQuery(@NonNull final CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery,
                                        @NonNull final String fieldName,
                                        @NonNull final CloudDBZoneQuery.CloudDBZoneQueryPolicy queryPolicy) {
        e.a(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        e.a(queryPolicy, "Query policy must not be null.");
        e.a(fieldName, "Field name must not be null.");
        return Tasks.callInBackground(new Callable<Long>() {
            @Override
            public Long call() throws AGConnectCloudDBException {
                FetchRequest fetchRequest = null;
                try {
                    // Here the handle check sits inside the try block. Its
                    // IllegalArgumentException is not caught, but it still passes through finally
                    // with fetchRequest null.
                    checkCloudDBZoneHandle();
                    boolean needCloudEncrypt = isNeedEncrypt(mCloudDBZoneConfig, queryPolicy);
                    fetchRequest = cloudDBZoneQuery.getAggregateFetchRequest(fieldName, AggregateQueryType.COUNT, mRegionName, mNativeNSHandle, needCloudEncrypt);
                    CloudDBZoneQuery.AggregateQueryResult<Number> aggregateQueryResult = new CloudDBZoneQuery.AggregateQueryResult<Number>();
                    nativeAggregateQuery(mNativeNSHandle, fetchRequest.getFetchHandle(), fieldName, queryPolicy.getIndex(), AggregateQueryType.COUNT.b(),
                            aggregateQueryResult);
                    Number result = aggregateQueryResult.getNumberResult();
                    // A null result stays null as a Long. A non-null Number is converted with
                    // longValue, which drops any fraction.
                    return result != null ? result.longValue() : null;
                } catch (AGConnectCloudDBException e) {
                    // The COUNT operation text ends up in the rewritten index error message, for
                    // example "query <count text> with pagination ...".
                    throw modifyQueryExceptionMessage(cloudDBZoneQuery, AggregateQueryType.COUNT.a(), e);
                } finally {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    /**
     * Execute maximum query.
     *
     * @param cloudDBZoneQuery query operator that gets the conditions for query object fragments in the cloud.
     * @param fieldName name of a field of CloudDBZoneObject.
     * @param queryPolicy query policy.
     * @return Query result set.
     */
    public Task<Number> executeMaximumQuery(@NonNull final CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery,
                                            @NonNull final String fieldName,
                                            @NonNull final CloudDBZoneQuery.CloudDBZoneQueryPolicy queryPolicy) {
        e.a(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        e.a(queryPolicy, "Query policy must not be null.");
        e.a(fieldName, "Field name must not be null.");
        return Tasks.callInBackground(new Callable<Number>() {
            @Override
            public Number call() throws AGConnectCloudDBException {
                checkCloudDBZoneHandle();
                FetchRequest fetchRequest = null;

                try {
                    boolean needCloudEncrypt = isNeedEncrypt(mCloudDBZoneConfig, queryPolicy);
                    fetchRequest = cloudDBZoneQuery.getAggregateFetchRequest(fieldName, AggregateQueryType.MAX, mRegionName, mNativeNSHandle, needCloudEncrypt);
                    CloudDBZoneQuery.AggregateQueryResult<Number> aggregateQueryResult = new CloudDBZoneQuery.AggregateQueryResult<Number>();
                    nativeAggregateQuery(mNativeNSHandle, fetchRequest.getFetchHandle(), fieldName, queryPolicy.getIndex(), AggregateQueryType.MAX.b(),
                            aggregateQueryResult);
                    // Returned as whatever Number subtype the native call stored, which may be
                    // null.
                    return aggregateQueryResult.getNumberResult();
                } catch (AGConnectCloudDBException e) {
                    // Same error rewrite as count, using the MAX operation text.
                    throw modifyQueryExceptionMessage(cloudDBZoneQuery, AggregateQueryType.MAX.a(), e);
                } finally {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    /**
     * Execute minimal query.
     *
     * @param cloudDBZoneQuery query operator that gets the conditions for query object fragments in the cloud.
     * @param fieldName name of a field of CloudDBZoneObject.
     * @param queryPolicy query policy.
     * @return Query result set.
     */
    public Task<Number> executeMinimalQuery(@NonNull final CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery,
                                            @NonNull final String fieldName,
                                            @NonNull final CloudDBZoneQuery.CloudDBZoneQueryPolicy queryPolicy) {
        e.a(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        e.a(queryPolicy, "Query policy must not be null.");
        e.a(fieldName, "Field name must not be null.");
        return Tasks.callInBackground(new Callable<Number>() {
            @Override
            public Number call() throws AGConnectCloudDBException {
                checkCloudDBZoneHandle();
                FetchRequest fetchRequest = null;

                try {
                    boolean needCloudEncrypt = isNeedEncrypt(mCloudDBZoneConfig, queryPolicy);
                    fetchRequest = cloudDBZoneQuery.getAggregateFetchRequest(fieldName, AggregateQueryType.MIN, mRegionName, mNativeNSHandle, needCloudEncrypt);
                    CloudDBZoneQuery.AggregateQueryResult<Number> aggregateQueryResult = new CloudDBZoneQuery.AggregateQueryResult<Number>();
                    nativeAggregateQuery(mNativeNSHandle, fetchRequest.getFetchHandle(), fieldName, queryPolicy.getIndex(), AggregateQueryType.MIN.b(),
                            aggregateQueryResult);
                    // As with the maximum query, the Number is passed through unchanged and may be
                    // null.
                    return aggregateQueryResult.getNumberResult();
                } catch (AGConnectCloudDBException e) {
                    // The MIN operation text is inserted into the message only for the
                    // INDEX_NOT_FOUND code.
                    throw modifyQueryExceptionMessage(cloudDBZoneQuery, AggregateQueryType.MIN.a(), e);
                } finally {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    /**
     * Execute sum query.
     *
     * @param cloudDBZoneQuery query operator that gets the conditions for query object fragments in the cloud.
     * @param fieldName name of a field of CloudDBZoneObject.
     * @param queryPolicy query policy.
     * @return Query result set.
     */
    public Task<Number> executeSumQuery(@NonNull final CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery,
                                        @NonNull final String fieldName,
                                        @NonNull final CloudDBZoneQuery.CloudDBZoneQueryPolicy queryPolicy) {
        e.a(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        e.a(queryPolicy, "Query policy must not be null.");
        e.a(fieldName, "Field name must not be null.");
        return Tasks.callInBackground(new Callable<Number>() {
            @Override
            public Number call() throws AGConnectCloudDBException {
                checkCloudDBZoneHandle();
                FetchRequest fetchRequest = null;

                try {
                    boolean needCloudEncrypt = isNeedEncrypt(mCloudDBZoneConfig, queryPolicy);
                    fetchRequest = cloudDBZoneQuery.getAggregateFetchRequest(fieldName, AggregateQueryType.SUM, mRegionName, mNativeNSHandle, needCloudEncrypt);
                    CloudDBZoneQuery.AggregateQueryResult<Number> aggregateQueryResult = new CloudDBZoneQuery.AggregateQueryResult<Number>();
                    // The SUM query follows the same order as the other aggregates: build the
                    // request, run the native query, read the result, destroy the request.
                    nativeAggregateQuery(mNativeNSHandle, fetchRequest.getFetchHandle(), fieldName, queryPolicy.getIndex(), AggregateQueryType.SUM.b(), aggregateQueryResult);
                    return aggregateQueryResult.getNumberResult();
                } catch (AGConnectCloudDBException e) {
                    // Other error codes are rethrown as the original exception object.
                    throw modifyQueryExceptionMessage(cloudDBZoneQuery, AggregateQueryType.SUM.a(), e);
                } finally {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    /**
     * Run transaction.
     * the step of run transaction will do such steps below
     * query---calculate in user function---execute operation
     *
     * @param function transaction function.
     * @return Transaction result.
     */
    public Task<Boolean> runTransaction(@NonNull final Transaction.Function function) {
        e.a(function, "Function must not be null.");

        // Checked before the task, so a zone that is not in cloud cache mode throws at the caller.
        if (mCloudDBZoneConfig.getSyncProperty() != CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE) {
            throw new IllegalArgumentException("Transaction is supported only in cloud cache mode.");
        }
        return Tasks.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() throws AGConnectCloudDBException {
                checkCloudDBZoneHandle();
                // The retry loop, the limits and the native execution all run in this background
                // call.
                return getCloudDBZoneResult(function);
            }
        });
    }

    /**
     * Returns the config passed to the constructor, not a copy.
     */
    public CloudDBZoneConfig getCloudDBZoneConfig() {
        return mCloudDBZoneConfig;
    }

    String getID() {
        return mCloudDBZoneID;
    }

    /**
     * True while at least one handler from subscribeSnapshot has not been removed through
     * callBack.
     */
    boolean hasSnapshot() {
        return !listenerHandlers.isEmpty();
    }

    /**
     * Resetting the handle makes every later checkCloudDBZoneHandle fail. listenerHandlers is not
     * cleared here.
     */
    void releaseNSResources() {
        mNativeNSHandle = 0;
        mCloudDBZoneID = null;
    }

    /**
     * Called by callBack. ArrayList.remove drops only the first equal entry and does nothing if
     * the handler is absent.
     */
    void remove(ListenerHandler listenerHandler) {
        listenerHandlers.remove(listenerHandler);
    }

    /**
     * Throws IllegalArgumentException rather than a checked exception, so inside a task it fails
     * the Task and elsewhere it reaches the caller unchecked.
     */
    private void checkCloudDBZoneHandle() {
        if (mNativeNSHandle == 0) {
            throw new IllegalArgumentException("The CloudDBZone has not been created or opened.");
        }
    }

    /**
     * Expects a JSON object with a "queryConditions" array whose entries have "conditionType" and
     * "fieldType"; a missing key throws JSONException.
     */
    private void checkSubscribeQuery(String query) throws JSONException {
        JSONObject objectQuery = new JSONObject(query);
        JSONArray queryConditions = objectQuery.getJSONArray("queryConditions");
        int queryConditionCount = queryConditions.length();
        // Fails on an empty array before any single condition is examined.
        checkSubscribeQueryCondition(queryConditionCount < MIN_SUBSCRIBE_FIELD_COUNT);
        int count = 0;
        for (int i = 0; i < queryConditionCount; i++) {
            JSONObject queryCondition = queryConditions.getJSONObject(i);
            String conditionType = queryCondition.getString("conditionType");
            // Conditions for which c.f.a returns true are skipped without being counted or
            // type-checked.
            if (c.f.a(conditionType)) {
                continue;
            }
            // Every remaining condition must be an equality test.
            if (!"EqualTo".equals(queryCondition.getString("conditionType"))) {
                throw new IllegalArgumentException("Invalid query object. Only support EqualTo condition.");
            }
            // The field type is compared as a string against the decimal form of the text type's
            // code.
            if (String.valueOf(FieldType.OBJECT_FIELD_TYPE_TEXT.a()).equals(queryCondition.getString("fieldType"))) {
                throw new IllegalArgumentException("Invalid query object. Not support EqualTo condition on Text field.");
            }
            // The pre-increment counts this condition first. With six checked EqualTo conditions,
            // count reaches 6 on the sixth and the check throws.
            checkSubscribeQueryCondition(++count > MAX_SUBSCRIBE_FIELD_COUNT);
        }
    }

    /**
     * Shared by the lower and upper bound checks, so both produce the same "1 to 5 conditions"
     * message.
     */
    private void checkSubscribeQueryCondition(boolean notSupportCondition) {
        if (notSupportCondition) {
            throw new IllegalArgumentException("Invalid query object. Only support 1 to 5 conditions.");
        }
    }

    /**
     * A null array is ignored and zero entries are skipped, so a partly filled array releases only
     * the handles that were actually created.
     */
    private void releaseObjects(long[] mCloudDBObjectHandles) {
        if (mCloudDBObjectHandles == null) {
            return;
        }
        for (long mObjectDataHandle : mCloudDBObjectHandles) {
            if (mObjectDataHandle != 0) {
                CloudDBZoneObject.releaseNativeObject(mObjectDataHandle);
            }
        }
    }

    /**
     * Fills mCloudDBObjectHandles in place. The caller must pass an array at least as long as
     * objectList.
     */
    private void generateNativeHandles(List<? extends CloudDBZoneObject> objectList, long[] mCloudDBObjectHandles) throws AGConnectCloudDBException {

        long dataCapacity = 0;
        int length = objectList.size();
        for (int i = 0; i < length; i++) {
            try {
                CloudDBZoneObject item = objectList.get(i);
                // generateDataMap receives the item itself. A non-zero slot marks a handle that
                // must be released if a later step fails.
                mCloudDBObjectHandles[i] = item.generateDataMap(item);
                dataCapacity += item.getObjectSize();
            } catch (IllegalArgumentException e) {
                releaseObjects(mCloudDBObjectHandles);
                throw e;
            }
        }

        // only cached mode need check capacity in this api level.
        if (!mCloudDBZoneConfig.getPersistenceEnabled()
                && mCloudDBZoneConfig.getSyncProperty() == CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE
                && dataCapacity > MAX_OBJECT_LIST_CAPACITY) {
            releaseObjects(mCloudDBObjectHandles);
            throw new IllegalArgumentException("The capacity of objects exceeds the limit.");
        }
    }

    /**
     * Returns, rather than throws, the exception so that callers can write "throw
     * modifyQueryExceptionMessage(...)". The error code is preserved either way.
     */
    private AGConnectCloudDBException modifyQueryExceptionMessage(CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery,
                                                                  String aggregateType, AGConnectCloudDBException e) {
        int errorCode = e.getCode();
        if (errorCode == ErrorCode.INDEX_NOT_FOUND.a()) {
            String errorMsg = buildErrorMsgForPaginateQuery(aggregateType, cloudDBZoneQuery.getIndexByQueryCondition());
            return new AGConnectCloudDBException(errorMsg, errorCode);
        } else {
            return e;
        }
    }

    /**
     * With an empty operation and index "idx", the result is "query with pagination from the cloud
     * database failed: idx no such index for query."; a non-empty operation is inserted after
     * "query " with a trailing space.
     */
    private String buildErrorMsgForPaginateQuery(String operation, String indexName) {
        StringBuilder errMsg = new StringBuilder();
        errMsg.append("query ");
        if (!operation.isEmpty()) {
            errMsg.append(operation);
            errMsg.append(" ");
        }
        errMsg.append("with pagination from the cloud database failed: ")
                .append(indexName)
                .append(" no such index for query.");
        return errMsg.toString();
    }

    /**
     * Receives the verify handles and the operation list of (operation type, handle array) pairs;
     * its boolean result is what getTransactionResult returns.
     */
    private native boolean nativeRunTransaction(long handle, long[] needVerifyObjectsList, List<AbstractMap.SimpleEntry<Integer, long[]>> transactionList) throws AGConnectCloudDBException;

    private native void nativeQueryUnsynced(long handle, long queryHandle, long objectListHandle) throws AGConnectCloudDBException;

    private native int nativeDelete(long handle, String tableName, long[] deleteObjectList) throws AGConnectCloudDBException;

    private native int nativeUpsert(long handle, String tableName, long[] writeObjectList) throws AGConnectCloudDBException;

    /**
     * Writes its results into the object list behind objectListHandle and into the given snapshot
     * instead of returning them.
     */
    private native void nativeQueryObjectList(long handle, long queryHandle, int queryStrategy, long objectListHandle,
                                              CloudDBZoneSnapshot<?> cloudDBZoneSnapshot) throws AGConnectCloudDBException;

    /**
     * Writes the subscription ID into cloudDBZoneID[0] for the caller.
     */
    private native void nativeAddSnapshotListener(long handle, long queryHandle, int queryStrategy,
                                                  OnSnapshotListener<? extends CloudDBZoneObject> onSnapshotListener, String[] cloudDBZoneID) throws AGConnectCloudDBException;

    /**
     * Stores its answer in queryResult; queryType carries the aggregate's code from
     * AggregateQueryType.
     */
    private native void nativeAggregateQuery(long handle, long aggregateQueryHandle, String fieldName, int queryPolicyIndex,
                                             int queryType, CloudDBZoneQuery.AggregateQueryResult<? extends Number> queryResult) throws AGConnectCloudDBException;

    /**
     * Retries only when the native result is false. Exceptions from the function, the limit checks
     * or the native call end the loop at once after release.
     */
    private boolean getCloudDBZoneResult(Transaction.Function function) throws AGConnectCloudDBException {
        // One Transaction is reused across every attempt, and release is called on it after each
        // one.
        Transaction transaction = new Transaction(this);
        int failedCount = 0;
        boolean result = false;
        // For example, if the native call returns false five times, the loop stops with
        // failedCount at 5 and returns false.
        while (!result && failedCount < MAX_FAILED_COUNT) {
            try {
                // A false result from the user function ends the transaction with no retry; the
                // finally block still releases it.
                if (!function.apply(transaction)) {
                    Log.w(TAG, "getCloudDBZoneResult: apply caller function failed, terminate transaction.");
                    return false;
                }
                // The limits are checked after the function has filled the transaction and before
                // any native handle is created.
                verifyTransaction(transaction);
                result = getTransactionResult(transaction);
            } finally {
                transaction.release();
            }
            // Counted after every attempt that reached this point, so a true result also
            // increments it before the loop exits.
            failedCount++;
        }
        return result;
    }

    /**
     * Throws IllegalArgumentException on the first broken limit. The order is: operation count,
     * operation capacity, verify count, verify capacity.
     */
    private void verifyTransaction(Transaction transaction) {
        long limitCount = 0;
        for (AbstractMap.SimpleEntry<Integer, long[]> request : transaction.transactionList) {
            if (request.getKey() == Transaction.OperationType.DELETE.a() ||
                    request.getKey() == Transaction.OperationType.UPSERT.a()
            ) {
                // The running total covers every UPSERT and DELETE entry together. For example,
                // 600 upserts followed by 500 deletes reach 1100 at the second entry and throw.
                limitCount += request.getValue().length;
                if (limitCount > MAX_OBJECT_LIST_SIZE) {
                    throw new IllegalArgumentException("The size of object list exceeds the limit.");
                }
            }
        }

        // Compared with the same 2097152 limit used by batch writes, regardless of persistence.
        if (transaction.getTransactionObjectsSize() > MAX_OBJECT_LIST_CAPACITY) {
            throw new IllegalArgumentException("The capacity of objects exceeds the limit.");
        }

        // The verify list has its own 1000-object limit, separate from the write total.
        if (transaction.getNeedVerifyObjects().size() > MAX_OBJECT_LIST_SIZE) {
            throw new IllegalArgumentException("The size of object list to be verified exceeds the limit.");
        }

        if (transaction.getNeedVerifyObjectsSize() > MAX_QUERY_OBJECT_LIST_CAPACITY) {
            throw new IllegalArgumentException("The capacity of objects to be verified exceeds the limit.");
        }
    }

    /**
     * Builds native handles for the objects to verify, then runs the operations and verification
     * in one native call.
     */
    private boolean getTransactionResult(final Transaction transaction) throws AGConnectCloudDBException {
        List<CloudDBZoneObject> objectList = transaction.getNeedVerifyObjects();
        int length = objectList.size();
        long[] mCloudDBObjectHandles = new long[length];

        // Aliases the handle array so that finally releases it unless the native call has
        // returned.
        long[] verifyHandle = mCloudDBObjectHandles;
        try {
            for (int i = 0; i < length; i++) {
                CloudDBZoneObject item = objectList.get(i);
                // If a conversion throws partway, finally releases the handles made so far,
                // because unfilled slots are 0.
                mCloudDBObjectHandles[i] = item.generateDataMap(item);
            }

            // An empty transaction counts as success, and its verify handles are released in
            // finally.
            if (transaction.isTransactionEmpty()) {
                Log.i(TAG, "getTransactionResult: nothing need to execute in the transaction, transaction succeed.");
                return true;
            }
            boolean verifyResult = nativeRunTransaction(mNativeNSHandle, mCloudDBObjectHandles, transaction.transactionList);
            // Cleared only after a normal return, so a native exception still leads to release of
            // every verify handle.
            verifyHandle = null;
            return verifyResult;
        } finally {
            // release objects which may have some of them not been released.
            releaseObjects(verifyHandle);
        }
    }

    /**
     * Returns false only in two cases: a cloud cache zone without persistence queried with the
     * local-only policy, or a local-only zone with persistence. Every other combination returns
     * true.
     */
    private boolean isNeedEncrypt(CloudDBZoneConfig cloudDBZoneConfig, CloudDBZoneQuery.CloudDBZoneQueryPolicy queryPolicy) {
        if (cloudDBZoneConfig.getSyncProperty() == CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE
                && !cloudDBZoneConfig.getPersistenceEnabled()
                && queryPolicy == CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY) {
            return false;
        }
        // For example, a local-only zone with persistence gives false || false, which is false. A
        // cloud cache zone with persistence gives true on the first operand.
        return cloudDBZoneConfig.getSyncProperty() != CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY||
                !cloudDBZoneConfig.getPersistenceEnabled();
    }
}
