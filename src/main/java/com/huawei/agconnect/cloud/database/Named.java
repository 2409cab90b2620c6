/*
 * Exposes a name; `AggregateQueryType` returns its query name through it.
 */
package com.huawei.agconnect.cloud.database;

interface Named {
    String getName();
}
