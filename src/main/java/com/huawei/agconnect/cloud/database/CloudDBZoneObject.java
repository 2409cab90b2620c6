/*
 * Converts the declared fields of a stored-object subclass into an ObjectData record and a
 * parallel name table by reflection, then attaches that record to a native object. generateDataMap
 * drives the flow. It resets mObjectSize and walks the fields, with field n filling slot n and
 * slot 0 reserved for a fixed name. Each value is routed by type to a put method that writes it
 * and adds its byte estimate to mObjectSize. The size limit is checked before the version and
 * trailing names are appended and the native object is created. checkStringFieldValid is a
 * separate validation pass over the same fields that records no data.
 */
package com.huawei.agconnect.cloud.database;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

/**
 * The base class of all custom objects to be stored.
 */
public abstract class CloudDBZoneObject {
    private static final String TAG = "CloudDBZoneObject";

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. Because checkObjectSizeValidate uses >=, a tally of
     * exactly 2,097,152 is already rejected.
     */
    private static final int MAX_OBJECT_SIZE = 2 * 1024 * 1024;

    private final String entityName;

    private final String packageName;

    /**
     * Written as an int64 into the slot right after the last field, so it travels with the data.
     */
    long mVersion;

    /**
     * Running byte estimate for the current generateDataMap call. It is passed to nativeCreate and
     * exposed through getObjectSize.
     */
    private long mObjectSize;

    /**
     * Constructor
     *
     * @param clazz The class to be stored.
     */
    protected CloudDBZoneObject(Class<? extends CloudDBZoneObject> clazz) {
        // For a class a.b.Book, entityName is "Book" and packageName is "a.b.Book".
        entityName = clazz.getSimpleName();
        packageName = clazz.getCanonicalName();
        mVersion = 0;
    }

    /**
     * Get this object's type name.
     *
     * @return The object's type name.
     */
    public String getObjectTypeName() {
        return entityName;
    }

    /**
     * Get the canonical name of this object's type.
     *
     * @return The canonical name of the object's type.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Writes nine names at indexes size+1 through size+9, so the table must hold at least size+10
     * entries. Index size+1 is the same slot where generateDataMap writes the version.
     */
    private void addDefaultFieldNames(int size, String[] fieldNameTable) {
        fieldNameTable[size + 1] = CloudDBZoneObjectSchema.b.c;

        fieldNameTable[size + 2] = CloudDBZoneObjectSchema.b.d;

        fieldNameTable[size + 3] = CloudDBZoneObjectSchema.b.e;

        fieldNameTable[size + 4] = CloudDBZoneObjectSchema.b.f;

        fieldNameTable[size + 5] = CloudDBZoneObjectSchema.b.g;

        fieldNameTable[size + 6] = CloudDBZoneObjectSchema.b.h;

        fieldNameTable[size + 7] = CloudDBZoneObjectSchema.b.i;

        fieldNameTable[size + 8] = CloudDBZoneObjectSchema.b.j;

        fieldNameTable[size + 9] = CloudDBZoneObjectSchema.b.k;
    }

    /**
     * The writer is chosen from the string form of the field's generic type. A null value is
     * stored as null with the invalid type code and adds nothing to the size. Unmatched types, and
     * a TEXT field whose value is not a Text, leave the slot unwritten.
     */
    private void assignObjectData(int i, Field field, Object fieldValue, ObjectData data) {
        Type genericType = field.getGenericType();
        FieldType fieldType = e.c(genericType.toString());
        if (fieldValue == null) {
            data.putNull(i, FieldType.OBJECT_FIELD_TYPE_INVALID.a());
            return;
        }

        switch (fieldType) {
            case OBJECT_FIELD_TYPE_BOOLEAN:
                putBooleanToObjectData(i, fieldValue, data);
                break;
            case OBJECT_FIELD_TYPE_BYTE:
                putByteToObjectData(i, fieldValue, data);
                break;
            case OBJECT_FIELD_TYPE_SHORT:
                putShortToObjectData(i, fieldValue, data);
                break;
            case OBJECT_FIELD_TYPE_INT:
                putIntegerToObjectData(i, fieldValue, data);
                break;
            case OBJECT_FIELD_TYPE_LONG:
                putLongToObjectData(i, fieldValue, data);
                break;
            case OBJECT_FIELD_TYPE_FLOAT:
                putFloatToObjectData(i, fieldValue, data);
                break;
            case OBJECT_FIELD_TYPE_DOUBLE:
                putDoubleToObjectData(i, fieldValue, data);
                break;
            case OBJECT_FIELD_TYPE_BYTE_ARRAY:
                putBlobToObjectData(i, fieldValue, genericType, data);
                break;
            case OBJECT_FIELD_TYPE_STRING:
                putStringToObjectData(i, fieldValue, data);
                break;
            case OBJECT_FIELD_TYPE_DATE:
                putDateToObjectData(i, fieldValue, data);
                break;
            case OBJECT_FIELD_TYPE_TEXT:
                if (fieldValue instanceof Text) {
                    putTextToObjectData(i, (Text) fieldValue, data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called only after every field is tallied, so the limit applies to the whole object rather
     * than to a single field.
     */
    private void checkObjectSizeValidate() {
        if (mObjectSize >= MAX_OBJECT_SIZE) {
            throw new IllegalArgumentException("The capacity of object exceeds the limit.");
        }
    }

    /**
     * Length is counted in UTF-16 chars, but the size grows by encoded bytes. For example, "é"
     * passes as length 1 yet adds 2 bytes under UTF-8.
     */
    private String checkStringValue(String stringValue) {
        int length = stringValue.length();
        if (length > 200) {
            throw new IllegalArgumentException("String type length cannot be greater than 200.");
        }
        e.b(stringValue);
        mObjectSize += stringValue.getBytes(Charset.defaultCharset()).length;
        return stringValue;
    }

    private long createNativeObject() {
        long nativeObjectHandle = nativeCreate(entityName, packageName, mObjectSize);
        // A zero handle means the native side could not create the object. The caller therefore
        // never receives 0.
        if (nativeObjectHandle == 0) {
            throw new IllegalStateException("Create native object failed.");
        } else {
            return nativeObjectHandle;
        }
    }

    /**
     * Needed so field.get can read private fields of subclasses. Without it, those reads throw
     * IllegalAccessException and the values are skipped.
     */
    private void doPrivileged(final Field field) {
        AccessController.doPrivileged(new PrivilegedAction<Field>() {
            @Override
            public Field run() {
                field.setAccessible(true);
                return field;
            }
        });
    }

    private void putBlobToObjectData(int i, Object fieldValue, Type genericType, ObjectData data) {
        // Values that are not arrays write nothing to the slot.
        if (fieldValue.getClass().isArray()) {
            int len = Array.getLength(fieldValue);
            mObjectSize += len;
            byte[] fieldBytes = new byte[len];
            // This matches the string Class.toString gives for Byte[]. Boxed elements are read
            // through toString and parseByte, because Array.getByte accepts only a primitive byte
            // array.
            boolean byteArrOfByteObj = "class [Ljava.lang.Byte;".equals(genericType.toString());
            for (int j = 0; j < len; j++) {
                if (byteArrOfByteObj) {
                    fieldBytes[j] = Byte.parseByte(Array.get(fieldValue, j).toString());
                } else {
                    fieldBytes[j] = Array.getByte(fieldValue, j);
                }
            }
            // Each element counts one byte, so a 3-element array adds 3 to the size.
            data.putBlob(i, fieldBytes, len);
        }
    }

    private void putBooleanToObjectData(int i, Object fieldValue, ObjectData data) {
        // A boolean is counted as one byte.
        mObjectSize++;
        data.putBoolean(i, Boolean.parseBoolean(fieldValue.toString()));
    }

    private void putByteToObjectData(int i, Object fieldValue, ObjectData data) {
        mObjectSize++;
        data.putInt8(i, Byte.valueOf(fieldValue.toString()));
    }

    private void putDateToObjectData(int i, Object fieldValue, ObjectData data) {
        // The size is taken from the Date's toString text, not from a fixed width, so it depends
        // on the default charset.
        mObjectSize += fieldValue.toString().getBytes(Charset.defaultCharset()).length;
        data.putDatetime(i, (Date) fieldValue);
    }

    private void putDoubleToObjectData(int i, Object fieldValue, ObjectData data) {
        // Fixed widths are tallied: double 8, float 4, int 4, long 8 and short 2 bytes. Each value
        // is re-parsed from its toString form.
        mObjectSize += Double.BYTES;
        data.putDouble(i, Double.parseDouble(fieldValue.toString()));
    }

    private void putFloatToObjectData(int i, Object fieldValue, ObjectData data) {
        mObjectSize += Float.BYTES;
        data.putFloat(i, Float.parseFloat(fieldValue.toString()));
    }

    private void putIntegerToObjectData(int i, Object fieldValue, ObjectData data) {
        mObjectSize += Integer.BYTES;
        data.putInt32(i, Integer.parseInt(fieldValue.toString()));
    }

    private void putLongToObjectData(int i, Object fieldValue, ObjectData data) {
        mObjectSize += Long.BYTES;
        data.putInt64(i, Long.parseLong(fieldValue.toString()));
    }

    private void putShortToObjectData(int i, Object fieldValue, ObjectData data) {
        mObjectSize += Short.BYTES;
        data.putInt16(i, Short.parseShort(fieldValue.toString()));
    }

    private void putStringToObjectData(int i, Object fieldValue, ObjectData data) {
        // String.valueOf turns any non-null value into its text. The length and size checks then
        // run on that text.
        String stringValue = String.valueOf(fieldValue);
        stringValue = checkStringValue(stringValue);
        data.putString(i, stringValue);
    }

    private void putTextToObjectData(int i, Text fieldValue, ObjectData data) {
        String actualValue = fieldValue.get();
        // A Text holding null writes nothing and adds no size, so its slot stays unset.
        if (actualValue != null) {
            e.b(actualValue);
            mObjectSize += actualValue.getBytes(Charset.defaultCharset()).length;
            data.putText(i, actualValue);
        }
    }

    /**
     * Used to generate ObjectData according to the value in CloudDBZoneObject and return the native object handle
     *
     * @param object CloudDBZoneObject to be processed.
     * @return Native object handle.
     * @throws IllegalArgumentException There's something wrong with this object.
     */
    long generateDataMap(CloudDBZoneObject object) throws IllegalArgumentException {
        Class<? extends CloudDBZoneObject> objectClass = object.getClass();
        // Only the runtime class's own declared fields are included, not inherited ones. Java does
        // not guarantee their order, and that order fixes each field's slot.
        Field[] fields = objectClass.getDeclaredFields();
        int fieldsLength = fields.length;
        // Both the name table and the record have room for every field plus a fixed number of
        // extra slots.
        String[] fieldNameTable = new String[fieldsLength + CloudDBZoneObjectSchema.b.a];

        ObjectData objectData = new ObjectData(fieldsLength + CloudDBZoneObjectSchema.b.a);
        fieldNameTable[0] = CloudDBZoneObjectSchema.b.b;
        // Reset here so repeated calls on the same instance do not accumulate sizes from earlier
        // objects.
        mObjectSize = 0;
        try {
            // Slot 0 is reserved, so fields start at 1. With 3 fields, they fill slots 1–3 and the
            // version goes in slot 4.
            for (int i = 1; i <= fieldsLength; i++) {
                Field field = fields[i - 1];
                doPrivileged(field);
                fieldNameTable[i] = field.getName();
                try {
                    Object fieldValue = field.get(object);
                    assignObjectData(i, field, fieldValue, objectData);
                } catch (IllegalAccessException e) {
                    // An unreadable field is logged and skipped. Its name is kept, but its data
                    // slot stays empty.
                    Log.w(TAG, "generateDataMap: " + e.getMessage());
                }
            }
            checkObjectSizeValidate();
        } catch (IllegalArgumentException e) {
            objectData.destroy();
            throw e;
        }

        objectData.putInt64(fieldsLength + 1, object.mVersion);
        addDefaultFieldNames(fieldsLength, fieldNameTable);
        objectData.setNameTable(fieldNameTable, fieldNameTable.length);
        // The native object is created only after the size is final, because the size is passed in
        // at creation. The record is attached right afterwards.
        long objectHandle = createNativeObject();
        nativePutNBObjectData(objectHandle, objectData.getObjectDataPtr());

        // The caller owns this handle and frees it with releaseNativeObject.
        return objectHandle;
    }

    long getObjectSize() {
        return mObjectSize;
    }

    /**
     * Check whether the strings in attributes of a object are valid.
     *
     * @param object The object to be checked.
     * @throws IllegalArgumentException There's something wrong with the string.
     */
    void checkStringFieldValid(CloudDBZoneObject object) throws IllegalArgumentException {
        // Same reflective walk as generateDataMap, but it only passes String and Text contents to
        // the checks. It writes nothing and leaves mObjectSize unchanged.
        Class<? extends CloudDBZoneObject> objectClass = object.getClass();
        Field[] fields = objectClass.getDeclaredFields();
        for (Field field : fields) {
            doPrivileged(field);
            try {
                Object fieldValue = field.get(object);
                if (fieldValue instanceof String) {
                    // Plain strings go through both checks, while Text content below goes through
                    // only the second.
                    e.a((String) fieldValue);
                    e.b((String) fieldValue);
                } else if (fieldValue instanceof Text) {
                    e.b(((Text) fieldValue).get());
                }
            } catch (IllegalAccessException e) {
                // Unreadable fields are logged and skipped rather than failing the whole check.
                Log.w(TAG, "checkStringFieldValid: " + e.getMessage());
            }
        }
    }

    static void releaseNativeObject(long nativeHandle) {
        // Frees a handle returned by generateDataMap.
        nativeDestroy(nativeHandle);
    }

    private void setObjectVersion(long version) {
        mVersion = version;
    }

    /**
     * Receives the final byte tally from generateDataMap along with both type names.
     */
    private static native long nativeCreate(String objectTypeName, String packageName, long objectSize);

    private static native void nativeDestroy(long nativeHandle);

    /**
     * JNI put object data.
     *
     * @param objectHandle  Native object handle.
     * @param objectDataPtr ObjectData handle.
     */
    private static native void nativePutNBObjectData(long objectHandle, long objectDataPtr);
}
