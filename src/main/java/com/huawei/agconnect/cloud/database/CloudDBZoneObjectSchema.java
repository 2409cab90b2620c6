/*
 * Builds a native schema for a CloudDBZoneObject subclass by reflecting over its declared fields.
 * It rejects definitions that break naming, type, key or index limits. build drives the path: it
 * validates the class name and primary keys, creates the native schema and adds a row-id field. It
 * then turns each declared field into a FieldInfo pushed into the schema, checks that every index
 * refers to a declared field, and finally appends nine system fields. The schema and each
 * FieldInfo hold handles to native memory; the schema's handle lives in mSchemaPtr until
 * releaseBuffer frees it and resets it to zero.
 */
package com.huawei.agconnect.cloud.database;

import android.util.Log;

import com.huawei.agconnect.cloud.database.annotations.NotNull;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

class CloudDBZoneObjectSchema {
    private static final String TAG = "CloudDBZoneObjectSchema";

    /**
     * Accepts 1 to 30 characters that begin with a letter and, if longer than one, end with a
     * letter or digit, with letters, digits and underscores between. For example "user_id" and "a"
     * match, while "user_" and "1user" do not.
     */
    private static final Pattern NAME_CHECKER = Pattern.compile("(^[a-zA-Z][A-Za-z0-9_]{0,28}[A-Za-z0-9]$)|(^[a-zA-Z]$)");

    /**
     * Unlike NAME_CHECKER, this allows a trailing underscore: a letter followed by up to 29
     * letters, digits or underscores, so "idx_" matches.
     */
    private static final Pattern INDEX_NAME_CHECKER = Pattern.compile("^[a-zA-Z][A-Za-z0-9_]{0,29}$");

    private static final int DEFAULT_COLLECTION_LENGTH = 16;

    private static final int TABLE_NAME_MAX_LENGTH = 30;

    private static final int TABLE_NAME_MIN_LENGTH = 1;

    private static final int FIELD_NAME_MAX_LENGTH = 30;

    private static final int FIELD_NAME_MIN_LENGTH = 1;

    /**
     * build throws on the 101st field whose type maps to OBJECT_FIELD_TYPE_STRING; fields of other
     * types are not counted.
     */
    private static final int MAX_STRING_TYPE_FIELDS_COUNT = 100;

    private static final int MAX_PRIMARYKEY_FIELDS_COUNT = 5;

    /**
     * Limits checked in getAllIndexes: at most 5 fields in one index, and at most 48 index entries
     * per class.
     */
    private static final int MAX_COMPOSITE_INDEX_SIZE = 5;

    private static final int MAX_COMPOSITE_INDEX_CONUT = 48;

    /**
     * Handle of the native schema returned by nativeCreateSchema; zero once releaseBuffer has run.
     */
    private long mSchemaPtr;

    private CloudDBZoneObjectSchema(String objectTypeName, String canonicalName) {
        mSchemaPtr = nativeCreateSchema(objectTypeName, canonicalName);
    }

    private static void addAccessTimeField(CloudDBZoneObjectSchema sbz) {
        CloudDBZoneObjectSchema.FieldInfo fi = new CloudDBZoneObjectSchema.FieldInfo();
        fi.setFieldName(SystemFields.ACCESS_TIME_FIELD);
        fi.setFieldType(FieldType.OBJECT_FIELD_TYPE_LONG.a());
        fi.setPrimaryKey(false);
        fi.setNotNull(false);
        fi.setIndex(null);
        fi.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_LONG, 0L));
        sbz.addFieldInfo(fi);
    }

    private static void addChangedField(CloudDBZoneObjectSchema sbz) {
        CloudDBZoneObjectSchema.FieldInfo fi = new CloudDBZoneObjectSchema.FieldInfo();
        fi.setFieldName(SystemFields.CHANGED_FIELDS_FIELD);
        fi.setFieldType(FieldType.OBJECT_FIELD_TYPE_BYTE_ARRAY.a());
        fi.setPrimaryKey(false);
        fi.setNotNull(false);
        fi.setIndex(null);
        fi.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_BYTE_ARRAY, new byte[0]));
        sbz.addFieldInfo(fi);
    }

    private static void addCreatorField(CloudDBZoneObjectSchema sbz) {
        CloudDBZoneObjectSchema.FieldInfo fi = new CloudDBZoneObjectSchema.FieldInfo();
        fi.setFieldName(SystemFields.CREATOR_FIELD);
        fi.setFieldType(FieldType.OBJECT_FIELD_TYPE_STRING.a());
        fi.setPrimaryKey(false);
        fi.setNotNull(false);
        fi.setIndex(null);
        fi.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_STRING, "0"));
        sbz.addFieldInfo(fi);
    }

    /**
     * Appends the nine system fields in a fixed order after the user fields. Each is nullable, not
     * a key and given a null index name, with a default of zero, false, "0", an empty string or an
     * empty byte array. Sync status is the one byte field whose default is 1 rather than 0.
     */
    private static void addDefaultField(CloudDBZoneObjectSchema sbz) {
        addVersionField(sbz);
        addChangedField(sbz);
        addSyncStatusField(sbz);
        addDeleteStatusField(sbz);
        addSyncOperationTypeField(sbz);
        addAccessTimeField(sbz);
        addOperationTimeField(sbz);
        addCreatorField(sbz);
        addLastModifierField(sbz);
    }

    private static void addDeleteStatusField(CloudDBZoneObjectSchema sbz) {
        CloudDBZoneObjectSchema.FieldInfo fi = new CloudDBZoneObjectSchema.FieldInfo();
        fi.setFieldName(SystemFields.DELETED_FIELD);
        fi.setFieldType(FieldType.OBJECT_FIELD_TYPE_BOOLEAN.a());
        fi.setPrimaryKey(false);
        fi.setNotNull(false);
        fi.setIndex(null);
        fi.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_BOOLEAN, false));
        sbz.addFieldInfo(fi);
    }

    private static void addLastModifierField(CloudDBZoneObjectSchema sbz) {
        CloudDBZoneObjectSchema.FieldInfo fi = new CloudDBZoneObjectSchema.FieldInfo();
        fi.setFieldName(SystemFields.LAST_MODIFIER_FIELD);
        fi.setFieldType(FieldType.OBJECT_FIELD_TYPE_STRING.a());
        fi.setPrimaryKey(false);
        fi.setNotNull(false);
        fi.setIndex(null);
        fi.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_STRING, ""));
        sbz.addFieldInfo(fi);
    }

    private static void addOperationTimeField(CloudDBZoneObjectSchema sbz) {
        CloudDBZoneObjectSchema.FieldInfo fi = new CloudDBZoneObjectSchema.FieldInfo();
        fi.setFieldName(SystemFields.OPERATION_TIME_FIELD);
        fi.setFieldType(FieldType.OBJECT_FIELD_TYPE_LONG.a());
        fi.setPrimaryKey(false);
        fi.setNotNull(false);
        fi.setIndex(null);
        fi.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_LONG, 0L));
        sbz.addFieldInfo(fi);
    }

    /**
     * build adds the row id before any user field. The row id is not in SYSTEM_FIELD_SET, so
     * isFieldNameValid rejects it by a separate check.
     */
    private static void addRowIdField(CloudDBZoneObjectSchema sbz) {
        CloudDBZoneObjectSchema.FieldInfo fi = new CloudDBZoneObjectSchema.FieldInfo();
        fi.setFieldName(SystemFields.ROWID_FIELD);
        fi.setFieldType(FieldType.OBJECT_FIELD_TYPE_LONG.a());
        fi.setPrimaryKey(false);
        fi.setNotNull(false);
        fi.setIndex(null);
        fi.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_LONG, 0L));
        sbz.addFieldInfo(fi);
    }

    private static void addSyncOperationTypeField(CloudDBZoneObjectSchema sbz) {
        CloudDBZoneObjectSchema.FieldInfo fi = new CloudDBZoneObjectSchema.FieldInfo();
        fi.setFieldName(SystemFields.OPERATION_TYPE_FIELD);
        fi.setFieldType(FieldType.OBJECT_FIELD_TYPE_BYTE.a());
        fi.setPrimaryKey(false);
        fi.setNotNull(false);
        fi.setIndex(null);
        fi.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_BYTE, Byte.valueOf((byte) 0)));
        sbz.addFieldInfo(fi);
    }

    private static void addSyncStatusField(CloudDBZoneObjectSchema sbz) {
        CloudDBZoneObjectSchema.FieldInfo fi = new CloudDBZoneObjectSchema.FieldInfo();
        fi.setFieldName(SystemFields.SYNC_STATUS_FIELD);
        fi.setFieldType(FieldType.OBJECT_FIELD_TYPE_BYTE.a());
        fi.setPrimaryKey(false);
        fi.setNotNull(false);
        fi.setIndex(null);
        fi.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_BYTE, Byte.valueOf((byte) 1)));
        sbz.addFieldInfo(fi);
    }

    private static void addVersionField(CloudDBZoneObjectSchema sbz) {
        CloudDBZoneObjectSchema.FieldInfo fi = new CloudDBZoneObjectSchema.FieldInfo();
        fi.setFieldName(SystemFields.VERSION_FIELD);
        fi.setFieldType(FieldType.OBJECT_FIELD_TYPE_LONG.a());
        fi.setPrimaryKey(false);
        fi.setNotNull(false);
        fi.setIndex(null);
        fi.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_LONG, 0L));
        sbz.addFieldInfo(fi);
    }

    /**
     * The class name, the field count and the primary keys are all checked before
     * nativeCreateSchema runs, so those failures throw before any native schema exists. Every
     * failure is reported as IllegalArgumentException.
     */
    static CloudDBZoneObjectSchema build(Class<? extends CloudDBZoneObject> cloudDBZoneObjectDef) {
        String objectTypeName = cloudDBZoneObjectDef.getSimpleName();
        Log.d(TAG, "build: start build schema of " + objectTypeName);
        Field[] fields = cloudDBZoneObjectDef.getDeclaredFields();
        validCheck(objectTypeName, fields);

        validPrimaryKeys(cloudDBZoneObjectDef);
        CloudDBZoneObjectSchema schema = new CloudDBZoneObjectSchema(objectTypeName,
                cloudDBZoneObjectDef.getCanonicalName());
        // Row id comes first, so the native field order is row id, then user fields in
        // getDeclaredFields order, then the system fields.
        addRowIdField(schema);
        int stringFieldsCount = 0;
        Set<String> indexFieldSet = new HashSet<>();
        for (Field field : fields) {
            String fieldName = field.getName();
            if (!isFieldNameValid(fieldName)) {
                throw new IllegalArgumentException("Field name " + fieldName + " is invalid.");
            }
            verifyField(cloudDBZoneObjectDef, field);
            FieldType fieldType = e.c(field.getGenericType().toString());
            if (fieldType == FieldType.OBJECT_FIELD_TYPE_STRING) {
                stringFieldsCount++;
                // The count grows as the loop goes and throws as soon as it reaches 101, before
                // that field's FieldInfo is built or added.
                if (stringFieldsCount > MAX_STRING_TYPE_FIELDS_COUNT) {
                    throw new IllegalArgumentException(
                            "The count of string type field exceeds the limit.");
                }
            }
            // Collects every declared field name, so the check after the loop can reject an index
            // that names a field not declared on the class.
            indexFieldSet.add(fieldName);
            FieldInfo info = new FieldInfo();
            info.setFieldName(fieldName);
            info.setFieldType(fieldType.a());
            // Key, not-null, index, default and encryption settings are each read from the class
            // and field through a, then copied into the native FieldInfo.
            info.setPrimaryKey(a.b(cloudDBZoneObjectDef, field));
            info.setNotNull(a.c(cloudDBZoneObjectDef, field));
            List<String> indexFields =
                    a.a(cloudDBZoneObjectDef, field);
            buildFieldIndexName(indexFields, info);
            info.setDefaultValue(a.a(field));
            info.setEncrypted(a.c(field));

            schema.addFieldInfo(info);
        }
        // getAllIndexes also enforces the index count, size, naming and duplicate rules, so those
        // errors surface here, after every user field is already in the native schema.
        if (!indexFieldSet.containsAll(getAllIndexes(cloudDBZoneObjectDef))) {
            throw new IllegalArgumentException("Invalid field detected in the index definition.");
        }
        // System fields are appended last, only after all user fields and indexes have passed
        // validation.
        addDefaultField(schema);
        return schema;
    }

    /**
     * Hands each index name to info.setIndex in list order; an empty list leaves the field without
     * any setIndex call.
     */
    private static void buildFieldIndexName(List<String> indexName, CloudDBZoneObjectSchema.FieldInfo info) {
        if (indexName.isEmpty()) {
            return;
        }
        for (String index : indexName) {
            info.setIndex(index);
        }
    }

    /**
     * Returns a non-empty prefix only for Date and ByteArray; verifyField treats an empty prefix
     * as meaning no extra restriction for that type.
     */
    private static String generateErrorMsgPrefix(FieldType fieldType) {
        String result = "";
        switch (fieldType) {
            case OBJECT_FIELD_TYPE_DATE:
                result = "Date type ";
                break;
            case OBJECT_FIELD_TYPE_BYTE_ARRAY:
                result = "ByteArray type ";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Reads the index map, whose keys are index names and whose values are the field names each
     * index covers, and returns the union of those field names. For example, an entry mapping
     * "idx_ab" to ["a","b","a"] passes the name and size checks but throws as a duplicate, because
     * the set of 2 is smaller than the list of 3.
     */
    private static Set<String> getAllIndexes(Class<? extends CloudDBZoneObject> cloudDBZoneObjectDef) {
        Map<String, List<String>> indexMap = a.a(cloudDBZoneObjectDef);
        if (indexMap.size() > MAX_COMPOSITE_INDEX_CONUT) {
            throw new IllegalArgumentException("The count of index exceeds the limit.");
        }
        Set<String> fieldSet = new HashSet<>();
        for (Map.Entry<String, List<String>> entry : indexMap.entrySet()) {
            String indexName = entry.getKey();
            if (!isIndexNameValid(indexName)) {
                Log.e(TAG, "build: index name \"" + indexName + "\" is invalid.");
                throw new IllegalArgumentException("Index name " + indexName + " is invalid.");
            } else if (entry.getValue().size() > MAX_COMPOSITE_INDEX_SIZE) {
                throw new IllegalArgumentException(
                        "The count of field in " + indexName + " index exceeds the limit.");
            } else if (new HashSet<>(entry.getValue()).size() < entry.getValue().size()) {
                throw new IllegalArgumentException("Duplicate field detected in the index definition.");
            }
            fieldSet.addAll(entry.getValue());
        }
        return fieldSet;
    }

    /**
     * Finds only fields declared on objectType itself, since getDeclaredField does not search
     * superclasses. An unknown name becomes an unchecked IllegalArgumentException instead of the
     * checked NoSuchFieldException.
     */
    static Field getFieldByName(String fieldName, Class<? extends CloudDBZoneObject> objectType) {
        try {
            return objectType.getDeclaredField(fieldName);
        } catch (NoSuchFieldException exp) {
            throw new IllegalArgumentException("The field name is null or does not exist.");
        }
    }

    /**
     * Checks run in order: the e.a test, a length of 1 to 30, the reserved names, then
     * NAME_CHECKER. Any failure returns false, and build then throws with the field name.
     */
    private static boolean isFieldNameValid(String fieldName) {
        if (e.a(fieldName)) {
            Log.w(TAG, "isFieldNameValid: field name " + fieldName + " is invalid.");
            return false;
        }
        int len = fieldName.length();
        // A 31-character name fails here before the pattern is tried; NAME_CHECKER on its own
        // would also cap the length at 30.
        if (len > FIELD_NAME_MAX_LENGTH || len < FIELD_NAME_MIN_LENGTH) {
            Log.w(TAG, "isFieldNameValid: the length of field name must be between 1 and 30.");
            return false;
        }

        // Reserved system names, and the row id added to every schema, are rejected even though
        // they would match the name pattern.
        if (isSystemField(fieldName) || SystemFields.ROWID_FIELD.equals(fieldName)) {
            Log.w(TAG, "isFieldNameValid: prohibit using system predefined field: " + fieldName);
            return false;
        }
        return NAME_CHECKER.matcher(fieldName).matches();
    }

    /**
     * A null index name counts as valid; any other name must match INDEX_NAME_CHECKER.
     */
    private static boolean isIndexNameValid(String indexName) {
        if (indexName == null) {
            return true;
        }
        return INDEX_NAME_CHECKER.matcher(indexName).matches();
    }

    /**
     * Applies the same length and NAME_CHECKER rules as field names, but without the reserved-name
     * check; build passes the class's simple name here.
     */
    private static boolean isObjectTypeNameValid(String objectTypeName) {
        if (e.a(objectTypeName)) {
            Log.w(TAG, "isObjectTypeNameValid: object type name:" + objectTypeName + " is invalid.");
            return false;
        }
        int len = objectTypeName.length();
        if (len > TABLE_NAME_MAX_LENGTH || len < TABLE_NAME_MIN_LENGTH) {
            Log.w(TAG, "isObjectTypeNameValid: the length of object type name must be between 1 and 30.");
            return false;
        }
        return NAME_CHECKER.matcher(objectTypeName).matches();
    }

    private static boolean isSystemField(String fieldName) {
        return SystemFields.SYSTEM_FIELD_SET.contains(fieldName);
    }

    /**
     * Called first in build, so a bad class name or a class with no declared fields throws before
     * anything else runs.
     */
    private static void validCheck(String objectTypeName, Field[] fields) {
        if (!isObjectTypeNameValid(objectTypeName)) {
            throw new IllegalArgumentException("The object name is invalid.");
        }
        if (fields.length == 0) {
            throw new IllegalArgumentException("The object type does not define any field.");
        }
    }

    /**
     * Requires between one and five primary key fields, as listed by a.b. For example, a class
     * with six key fields throws the limit error, and one with none throws the missing-key error
     * naming the class.
     */
    static void validPrimaryKeys(Class<? extends CloudDBZoneObject> cloudDBZoneObjectDef) {
        List<String> primaryKeyFields = a.b(cloudDBZoneObjectDef);
        if (primaryKeyFields.isEmpty()) {
            throw new IllegalArgumentException(
                    "The class " + cloudDBZoneObjectDef.getSimpleName() + " does not have primary key.");
        }
        if (primaryKeyFields.size() > MAX_PRIMARYKEY_FIELDS_COUNT) {
            throw new IllegalArgumentException(
                    "The count of primary key exceeds the limit.");
        }
    }

    private static void verifyField(Class<? extends CloudDBZoneObject> objectType, Field field) {
        String fieldName = field.getName();
        FieldType fieldType = e.c(field.getGenericType().toString());
        boolean notNullAnnotation = field.getAnnotation(NotNull.class) != null;
        boolean defaultValueAnnotation = a.b(field);
        boolean primaryKey = a.b(objectType, field);
        if (fieldType == FieldType.OBJECT_FIELD_TYPE_INVALID) {
            throw new IllegalArgumentException("The type of " + fieldName + " field is not supported.");
        }
        String errorPrefix = generateErrorMsgPrefix(fieldType);
        if (errorPrefix.length() > 0) {
            if (notNullAnnotation) {
                throw new IllegalArgumentException(errorPrefix + "can not be set as not null value.");
            } else if (defaultValueAnnotation) {
                throw new IllegalArgumentException(errorPrefix + "can not be set as default value.");
            } else if (primaryKey) {
                throw new IllegalArgumentException(errorPrefix + "can not be set as primary key.");
            }

        }

        if (primaryKey) {
            if (fieldType == FieldType.OBJECT_FIELD_TYPE_TEXT) {
                throw new IllegalArgumentException("Text type can not be set as primary key.");
            }
            if (defaultValueAnnotation) {
                throw new IllegalArgumentException("The primary key is forbidden to set default value.");
            }
        } else if (notNullAnnotation && !defaultValueAnnotation) {
            throw new IllegalArgumentException("The field should be set default value while it is set not null.");
        }
    }

    /**
     * Creates the native schema and returns its handle, which the constructor stores in
     * mSchemaPtr.
     */
    private static native long nativeCreateSchema(String schemaName, String canonicalName);

    private static native void nativeAddFieldInfo(long schemaPtr, long fieldInfo);

    private static native void nativeDestroy(long schemaPtr);

    private static native String nativeGetSchemaName(long schemaPtr);

    /**
     * Passes only the field's native handle to the schema; this class keeps no reference to the
     * FieldInfo Java object.
     */
    void addFieldInfo(CloudDBZoneObjectSchema.FieldInfo field) {
        nativeAddFieldInfo(mSchemaPtr, field.nativeHandle);
    }

    String getSchemaName() {
        return nativeGetSchemaName(mSchemaPtr);
    }

    long getSchemaPtr() {
        return mSchemaPtr;
    }

    /**
     * Destroys the native schema at most once: the handle is set to zero afterwards, so a second
     * call skips nativeDestroy.
     */
    void releaseBuffer() {
        if (mSchemaPtr != 0) {
            nativeDestroy(mSchemaPtr);
        }
        mSchemaPtr = 0;
    }

    /**
     * Reserved system field names. SYSTEM_FIELD_SET also lists naturalbase_ttl and
     * natural_version_index, which addDefaultField does not add, yet user fields still cannot use
     * them; the row id name is kept outside the set.
     */
    static class SystemFields {
        static final String[] SYSTEM_FIELD_NAMES = new String[]{"naturalbase_version", "naturalbase_changedfieldsbitmap",
            "naturalbase_syncstatus", "naturalbase_deleted", "naturalbase_operationtype", "naturalbase_accesstime",
            "naturalbase_operationtime", "naturalbase_creator", "naturalbase_lastmodifier", "naturalbase_ttl",
            "natural_version_index"};

        static final Set<String> SYSTEM_FIELD_SET = new HashSet<>(Arrays.asList(SYSTEM_FIELD_NAMES));
        static int DEFAULT_SIZE = 10;

        static String ROWID_FIELD = "rowid";

        static String VERSION_FIELD = "naturalbase_version";

        static String CHANGED_FIELDS_FIELD = "naturalbase_changedfieldsbitmap";

        static String SYNC_STATUS_FIELD = "naturalbase_syncstatus";

        static String DELETED_FIELD = "naturalbase_deleted";

        static String OPERATION_TYPE_FIELD = "naturalbase_operationtype";

        static String ACCESS_TIME_FIELD = "naturalbase_accesstime";

        static String OPERATION_TIME_FIELD = "naturalbase_operationtime";

        static String CREATOR_FIELD = "naturalbase_creator";

        static String LAST_MODIFIER_FIELD = "naturalbase_lastmodifier";
    }

    /**
     * Java wrapper around a native field description; every getter and setter forwards to a native
     * call with nativeHandle.
     */
    static class FieldInfo {
        private long nativeHandle = 0;

        FieldInfo() {
            nativeHandle = nativeCreateFieldInfo();
        }

        /**
         * Adopts an existing native handle, or creates a fresh one when given zero.
         */
        FieldInfo(long fieldInfoPtr) {
            if (fieldInfoPtr == 0) {
                nativeHandle = nativeCreateFieldInfo();
            } else {
                nativeHandle = fieldInfoPtr;
            }
        }

        private native long nativeCreateFieldInfo();

        private native String nativeGetFieldName(long fieldInfoPtr);

        private native int nativeGetFieldType(long fieldInfoPtr);

        private native boolean nativeIsIndex(long fieldInfoPtr);

        private native boolean nativeIsNotNull(long fieldInfoPtr);

        private native boolean nativeIsPrimeKey(long fieldInfoPtr);

        private native void nativeSetDefaultValue(long fieldInfoPtr, long dvPtr);

        private native void nativeSetFieldName(long fieldInfoPtr, String fName);

        private native void nativeSetFieldType(long fieldInfoPtr, int ft);

        private native void nativeSetIndexName(long fieldInfoPtr, String indexName);

        private native void nativeSetNotNull(long fieldInfoPtr, boolean isNotNull);

        private native void nativeSetPrimeKey(long fieldInfoPtr, boolean indexPrimeKey);

        private native boolean nativeGetEncrypted(long fieldInfoPtr);

        private native void nativeSetEncrypted(long fieldInfoPtr, boolean isEnc);

        String getFieldName() {
            return nativeGetFieldName(nativeHandle);
        }

        int getFieldType() {
            return nativeGetFieldType(nativeHandle);
        }

        boolean isEncrypted() {
            return nativeGetEncrypted(nativeHandle);
        }

        boolean isIndex() {
            return nativeIsIndex(nativeHandle);
        }

        boolean isNotNull() {
            return nativeIsNotNull(nativeHandle);
        }

        boolean isPrimaryKey() {
            return nativeIsPrimeKey(nativeHandle);
        }

        /**
         * A null default makes no native call, so the field's default is left as the native side
         * holds it.
         */
        void setDefaultValue(DataValue defaultValue) {
            if (defaultValue == null) {
                return;
            }
            nativeSetDefaultValue(nativeHandle, defaultValue.getHandle());
        }

        void setEncrypted(boolean isEnc) {
            nativeSetEncrypted(nativeHandle, isEnc);
        }

        void setFieldName(String fName) {
            nativeSetFieldName(nativeHandle, fName);
        }

        void setFieldType(int ft) {
            nativeSetFieldType(nativeHandle, ft);
        }

        void setIndex(String indexName) {
            if (e.a(indexName)) {
                return;
            }
            nativeSetIndexName(nativeHandle, indexName);
        }

        void setNotNull(boolean isNotNull) {
            nativeSetNotNull(nativeHandle, isNotNull);
        }

        void setPrimaryKey(boolean indexPrimeKey) {
            nativeSetPrimeKey(nativeHandle, indexPrimeKey);
        }
    }
}
