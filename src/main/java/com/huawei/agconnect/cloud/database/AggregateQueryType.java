/*
 * Lists five aggregate functions, each with a name and fixed index. `isSupported` checks whether a
 * string exactly matches one of the names.
 */
package com.huawei.agconnect.cloud.database;

enum AggregateQueryType implements Named {
    AVG("AVG", 0),
    SUM("SUM", 1),
    MAX("MAX", 2),
    MIN("MIN", 3),
    COUNT("COUNT", 4);

    private final String queryName;
    private final int index;

    private AggregateQueryType(String queryName, int index) {
        this.queryName = queryName;
        this.index = index;
    }

    @Override
    public String getName() {
        return this.queryName;
    }

    /**
     * Matching is case-sensitive, and a null `type` throws NullPointerException.
     */
    static boolean isSupported(String type) {
        AggregateQueryType[] types = values();
        for (AggregateQueryType item : types) {
            if (type.equals(item.getName())) {
                return true;
            }
        }
        return false;
    }

    public int getIndex() {
        return this.index;
    }
}
