/*
 * Builds the schema descriptor that setupDatabase passes to createObjectType: format version 2,
 * object type version 1, and service as the only registered object class. Each call returns a new
 * ObjectTypeInfo.
 */
package com.bravitec.savetools.database;

import com.huawei.agconnect.cloud.database.ObjectTypeInfo;
import com.bravitec.savetools.model.service;

import java.util.ArrayList;
import java.util.Collections;

public final class ObjectTypeInfoHelper {
    private static final int OBJECT_TYPE_VERSION = 1;
    private static final int FORMAT_VERSION = 2;

    public static ObjectTypeInfo getObjectTypeInfo() {
        ObjectTypeInfo objectTypeInfo = new ObjectTypeInfo();
        objectTypeInfo.setFormatVersion(FORMAT_VERSION);
        objectTypeInfo.setObjectTypeVersion(OBJECT_TYPE_VERSION);
        ArrayList<Class<?>> classes = new ArrayList<>();
        Collections.addAll(classes, service.class);
        objectTypeInfo.setObjectTypes(classes);
        return objectTypeInfo;
    }
}
