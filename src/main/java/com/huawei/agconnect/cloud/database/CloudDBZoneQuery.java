package com.huawei.agconnect.cloud.database;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud database zone query method.
 * This query is used to search comparison, aggregate, and paging for a cloud database.
 * Note:
 * 1. The maximum number of queries in a query entity is 30, including and/or/aggregate queries.
 */
public class CloudDBZoneQuery<T extends CloudDBZoneObject> {
    /**
     * For at most 30 queries.
     */
    private static final int MAX_QUERY_TYPE_COUNT = 30;
    /**
     * Marks a limit that has no offset; addLimitCondition then leaves the "offset" key out of the
     * limit value.
     */
    private static final int INVALID_OFFSET = -1;
    private static final String TAG = "CloudDBZoneQuery";
    /**
     * Guards generation of the native fetch request, so the aggregate path's stash, append and
     * revert of target fields runs as one step.
     */
    private final Object lock = new Object();
    /**
     * Order-by field names in call order. Pagination appends primary keys here, and these values
     * are bound in this order to the row-value comparison placeholders.
     */
    private final List<String> allOrderBys = new ArrayList<>();
    private Class<T> mClazz;
    private FetchRequest mFetchRequest;
    /**
     * True once an " order by " clause has been started, so later sort fields are joined with a
     * comma instead of opening a new clause.
     */
    private boolean isSorted = false;
    /**
     * Set by the first startAt/startAfter/endAt/endBefore. After that, orderByAsc/orderByDesc are
     * rejected.
     */
    private boolean isPaginate = false;
    /**
     * Once a limit is set, a pagination call is rejected, because pagination must come before
     * limit.
     */
    private boolean hasLimit = false;
    /**
     * Condition list in call order. It is never changed while the request is generated; generation
     * works on a copy in tempConditions.
     */
    private JSONArray queryConditions;
    private List<String> primaryKeys = new ArrayList<>();
    private T paginateObject = null;
    private PaginateQueryType paginateType;
    /**
     * Kind of the most recent condition. Used to reject a leading or trailing and/or, a relation
     * right after another relation, and an empty group.
     */
    private QueryType lastQueryType = PredicateQueryType.DEFAULT_TYPE;
    /**
     * Working copy rebuilt on every generation. Encryption rewrites and pagination additions go
     * here so queryConditions stays as the caller built it.
     */
    private JSONArray tempConditions;
    /**
     * Direction of the most recent orderBy call. Pagination uses it to choose the comparison
     * operator and to sort appended primary keys; every orderBy must share it.
     */
    private String paginateOrderByType = null;

    /**
     * Only '(' and ')' from beginGroup/endGroup, in call order. checkGroupDirectionValidity checks
     * that they pair up.
     */
    private final StringBuilder allGroupStr = new StringBuilder();
    /**
     * Open groups minus closed groups. Non-zero means we are inside a group, where orderBy, limit
     * and pagination are refused.
     */
    private int beginGroupCount = 0;
    /**
     * Counts every counted predicate, relation, group marker, order-by, pagination and aggregate.
     * The 31st throws.
     */
    private int allQueryTypeCount = 0;
    /**
     * False right after or() or beginGroup(), so the next SQL fragment is not prefixed with " AND
     * ". appendRelationType sets it back to true.
     */
    private boolean needAppendAnd = true;

    private CloudDBZoneQuery() {
    }

    /**
     * Primary keys are read once here. Pagination later appends them as tie-breaking sort keys.
     */
    private CloudDBZoneQuery(FetchRequest fetchRequest, Class<T> clazz) {
        mFetchRequest = fetchRequest;
        mClazz = clazz;
        queryConditions = new JSONArray();
        primaryKeys = EntityMeta.getPrimaryKeys(clazz);
    }

    /**
     * Create a query of the specified data type.
     *
     * @param clazz CloudDBZoneObject
     * @return CloudDBZoneQuery
     */
    public static <T extends CloudDBZoneObject> CloudDBZoneQuery<T> where(Class<T> clazz) {
        Validator.checkNotNull(clazz, "Entity class must not be null.");
        // The entity's simple class name is passed as the request's first argument, together with
        // the class.
        FetchRequest fetchRequest = new FetchRequest(clazz.getSimpleName(), clazz);
        return new CloudDBZoneQuery<>(fetchRequest, clazz);
    }

    /**
     * Search for records whose field value is equal to the specified value.
     *
     * @param fieldName String
     * @param value     Byte
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, byte value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(fieldName, fieldType);

        // The bound argument is added before the SQL fragment with its "?" is appended. Arguments
        // and placeholders must stay in the same order across all calls.
        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.EQUAL_TO, fieldType, value);
        return fieldEqualTo(fieldName);
    }

    /**
     * Search for records with a field value of not equal to the specified value.
     *
     * @param fieldName String
     * @param value     Byte
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> notEqualTo(String fieldName, byte value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.NOT_EQUAL_TO, fieldType, value);
        return fieldNotEqualTo(fieldName);
    }

    /**
     * Search for objects whose field values are greater than (>) the specified value.
     *
     * @param fieldName String
     * @param value     Byte
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThan(String fieldName, byte value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN, fieldType, value);
        return fieldGreaterThan(fieldName);
    }

    /**
     * Search for records whose field values are greater than or equal to (> =) the specified value.
     *
     * @param fieldName String
     * @param value     Byte
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, byte value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldGreaterThanOrEqualTo(fieldName);
    }

    /**
     * Search for records whose field values are less than (<) the specified value.
     *
     * @param fieldName String
     * @param value     Byte
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThan(String fieldName, byte value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN, fieldType, value);
        return fieldLessThan(fieldName);
    }

    /**
     * Search for records whose field values are less than or equal to (< =) the specified value.
     *
     * @param fieldName String
     * @param value     Byte
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, byte value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldLessThanOrEqualTo(fieldName);
    }

    /**
     * Search for records of which a field value is in the specified list.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param values    Byte[]
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> in(String fieldName, Byte[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BYTE;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(values, "Values must not be null.");
        // Values become a JSON array for the condition. An empty array is rejected inside
        // addQueryCondition, before any SQL is written.
        addQueryCondition(fieldName, PredicateQueryType.IN, fieldType, new JSONArray(Arrays.asList(values)));
        // Byte values are written into the SQL text as literals, not bound as "?" arguments. For
        // example {1, 2} becomes "IN ( 1, 2 )".
        return fieldIn(fieldName, buildFetchString(values));
    }

    /**
     * Sorts the query results in ascending order of the specified field.
     *
     * @param fieldName String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> orderByAsc(String fieldName) {
        // Must be called before any pagination call and outside any group. The direction given
        // here becomes the one pagination uses.
        updateOrderByInfo(fieldName, PredicateQueryType.ORDER_BY_ASC);
        return this;
    }

    /**
     * Sorts the query results in descending order of the specified field.
     *
     * @param fieldName String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> orderByDesc(String fieldName) {
        updateOrderByInfo(fieldName, PredicateQueryType.ORDER_BY_DESC);
        return this;
    }

    /**
     * Add the AND operation as the relationship between conditions.
     *
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> and() {
        // AND is the default join between conditions, so this records only the relation kind for
        // syntax checks. It adds no JSON entry and no SQL text.
        RelationType andRelation = RelationType.AND;
        // A relation cannot open the query. It must follow a predicate-like condition or endGroup.
        checkBaseQueryTypeBefore(andRelation);

        lastQueryType = andRelation;
        checkAllQueryTypeCount();
        return this;
    }

    /**
     * Add the OR operation as the relationship between query conditions.
     *
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> or() {
        RelationType orRelation = RelationType.OR;
        checkBaseQueryTypeBefore(orRelation);

        // OR is written both to the JSON condition list and to the SQL text. The following
        // condition then skips its own " AND " prefix.
        addOrCondition();
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, orRelation);
        mFetchRequest.setSqlRequest(sql);

        addQueryCondition(orRelation);

        needAppendAnd = false;
        return this;
    }

    /**
     * Query the ObjectField records where a given search string is the same as the specified prefix string.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param value     String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> beginsWith(String fieldName, String value) {
        Validator.checkNotNull(value, "Value must not be null.");
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(fieldName, fieldType);
        // String operands go through both checkSafe and checkLikeSafe. The Text overloads call
        // only checkLikeSafe.
        Validator.checkSafe(value);
        Validator.checkLikeSafe(value);

        addQueryCondition(fieldName, PredicateQueryType.BEGINS_WITH, fieldType, value);

        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" like ? ");
        mFetchRequest.setSqlRequest(sql);
        // Prefix match: "ab" is bound as "ab%". The SQL holds only a "?" placeholder.
        mFetchRequest.addSelectionArgs(value + "%");
        return this;
    }

    /**
     * Query the Text field records that begin with the specified prefix string.
     *
     * @param fieldName String
     * @param value     Text
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> beginsWith(String fieldName, Text value) {
        Validator.checkNotNull(value, "Value must not be null.");
        checkFieldValidity(fieldName, FieldType.OBJECT_FIELD_TYPE_TEXT);
        Validator.checkLikeSafe(value.get());

        // The JSON condition records this Text field with the STRING type code, while the field
        // itself was checked as TEXT.
        addQueryCondition(fieldName, PredicateQueryType.BEGINS_WITH, FieldType.OBJECT_FIELD_TYPE_STRING, value.get());

        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" like ? ");
        mFetchRequest.setSqlRequest(sql);
        mFetchRequest.addSelectionArgs(value.get() + "%");
        return this;
    }

    /**
     * Search for records where a specified search string occurs in a string field.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param value     String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> contains(String fieldName, String value) {
        Validator.checkNotNull(value, "Value must not be null.");
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(fieldName, fieldType);

        Validator.checkSafe(value);
        Validator.checkLikeSafe(value);

        addQueryCondition(fieldName, PredicateQueryType.CONTAINS, fieldType, value);

        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" like ? ");
        mFetchRequest.setSqlRequest(sql);
        // Substring match: "ab" is bound as "%ab%".
        mFetchRequest.addSelectionArgs("%" + value + "%");
        return this;
    }

    /**
     * Search for records where a specified search string occurs in a Text field.
     *
     * @param fieldName String
     * @param value     Text
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> contains(String fieldName, Text value) {
        Validator.checkNotNull(value, "Value must not be null.");
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkLikeSafe(value.get());

        addQueryCondition(fieldName, PredicateQueryType.CONTAINS, fieldType, value.get());

        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" like ? ");
        mFetchRequest.setSqlRequest(sql);
        mFetchRequest.addSelectionArgs("%" + value.get() + "%");
        return this;
    }

    /**
     * Query ObjectField records with a specified string as the suffix.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param value     String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> endsWith(String fieldName, String value) {
        Validator.checkNotNull(value, "Value must not be null.");
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkSafe(value);
        Validator.checkLikeSafe(value);

        addQueryCondition(fieldName, PredicateQueryType.ENDS_WITH, fieldType, value);

        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" like ? ");
        mFetchRequest.setSqlRequest(sql);
        // Suffix match: "ab" is bound as "%ab".
        mFetchRequest.addSelectionArgs("%" + value);
        return this;
    }

    /**
     * Query Text field records with a specified string as the suffix.
     *
     * @param fieldName String
     * @param value     Text
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> endsWith(String fieldName, Text value) {
        Validator.checkNotNull(value, "Value must not be null.");
        checkFieldValidity(fieldName, FieldType.OBJECT_FIELD_TYPE_TEXT);
        Validator.checkLikeSafe(value.get());

        addQueryCondition(fieldName, PredicateQueryType.ENDS_WITH, FieldType.OBJECT_FIELD_TYPE_STRING, value.get());

        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" like ? ");
        mFetchRequest.setSqlRequest(sql);
        mFetchRequest.addSelectionArgs("%" + value.get());
        return this;
    }

    /**
     * Query the records of which the value of a field is equal to the specified value.
     *
     * @param fieldName String
     * @param value     Boolean
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, boolean value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BOOLEAN;
        checkFieldValidity(fieldName, fieldType);

        // The boolean is bound as an argument for the "= ?" placeholder.
        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.EQUAL_TO, fieldType, value);
        return fieldEqualTo(fieldName);
    }

    /**
     * Search for records of which a field value is not equal to the specified value.
     *
     * @param fieldName String
     * @param value     Boolean
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> notEqualTo(String fieldName, boolean value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_BOOLEAN;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.NOT_EQUAL_TO, fieldType, value);
        return fieldNotEqualTo(fieldName);
    }

    /**
     * Supports pagination. Only one pagination query is supported per query, and it must come before limit.
     *
     * @param queryObject CloudDBZoneObject
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> endAt(T queryObject) {
        // Only one pagination call is allowed per query. It must come after every orderBy and
        // before limit.
        updatePaginateInfo(queryObject, PaginateQueryType.END_AT);
        return this;
    }

    /**
     * Supports pagination. Only one pagination query is supported per query, and it must come before limit.
     *
     * @param queryObject CloudDBZoneObject
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> endBefore(T queryObject) {
        updatePaginateInfo(queryObject, PaginateQueryType.END_BEFORE);
        return this;
    }

    /**
     * Supports pagination. Only one pagination query is supported per query, and it must come before limit.
     *
     * @param queryObject CloudDBZoneObject
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> startAfter(T queryObject) {
        updatePaginateInfo(queryObject, PaginateQueryType.START_AFTER);
        return this;
    }

    /**
     * Supports pagination. Only one pagination query is supported per query, and it must come before limit.
     *
     * @param queryObject CloudDBZoneObject
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> startAt(T queryObject) {
        updatePaginateInfo(queryObject, PaginateQueryType.START_AT);
        return this;
    }

    /**
     * Opens a group of query conditions, closed by endGroup.
     *
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> beginGroup() {
        // The JSON marker is recorded first. Then an " AND " prefix is written unless or() or
        // another beginGroup just ran, followed by "(".
        addBeginGroupCondition();

        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append("(");
        mFetchRequest.setSqlRequest(sql);
        allGroupStr.append("(");

        addQueryCondition(RelationType.BEGIN_GROUP);
        // The first condition inside the group attaches directly after "(" with no " AND ".
        needAppendAnd = false;
        // While this is above zero, orderBy, limit and pagination are rejected as syntax errors.
        beginGroupCount++;
        return this;
    }

    /**
     * Specifies that a field value is not NULL, for example, any Name field value is not NULL.
     *
     * @param fieldName String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> isNotNull(String fieldName) {
        // Only the field's existence is checked. A null test applies to any field type.
        checkFieldValidity(fieldName);
        PredicateQueryType isNotNullCondition = PredicateQueryType.IS_NOT_NULL;

        // Stored as a field name and condition type only, with no value or type code. It is not
        // added as a subscription condition.
        addQueryCondition(fieldName, isNotNullCondition.getCondition());

        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" is not null ");
        mFetchRequest.setSqlRequest(sql);
        // Counts as a predicate, so and()/or() may follow it.
        lastQueryType = isNotNullCondition;
        return this;
    }

    /**
     * Search for records where a field value is NULL.
     *
     * @param fieldName String
     * @return CloudDBZoneQuery CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> isNull(String fieldName) {
        checkFieldValidity(fieldName);
        PredicateQueryType isNullCondition = PredicateQueryType.IS_NULL;

        addQueryCondition(fieldName, isNullCondition.getCondition());

        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" is null ");
        mFetchRequest.setSqlRequest(sql);
        lastQueryType = isNullCondition;
        return this;
    }

    /**
     * Query all the fields of which the value is equal to the specified value in all records.
     *
     * @param fieldName String
     * @param value     Short
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, short value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_SHORT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.EQUAL_TO, fieldType, value);
        return fieldEqualTo(fieldName);
    }

    /**
     * Search for records whose field values are greater than (>) the specified value.
     *
     * @param fieldName String
     * @param value     Short
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThan(String fieldName, short value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_SHORT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN, fieldType, value);
        return fieldGreaterThan(fieldName);
    }

    /**
     * Search for records whose field value is greater than or equal to (> =) the specified value.
     *
     * @param fieldName String
     * @param value     Short
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, short value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_SHORT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldGreaterThanOrEqualTo(fieldName);
    }

    /**
     * Search for records whose field value is less than (<) the specified value.
     *
     * @param fieldName String
     * @param value     Short
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThan(String fieldName, short value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_SHORT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN, fieldType, value);
        return fieldLessThan(fieldName);
    }

    /**
     * Search for records whose field values are less than or equal to (< =) the specified value.
     *
     * @param fieldName String
     * @param value     Short
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, short value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_SHORT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldLessThanOrEqualTo(fieldName);
    }

    /**
     * Sets the maximum number of returned records.
     *
     * @param rows int
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> limit(int rows) {
        // Zero is accepted and gives " limit 0".
        if (rows < 0) {
            throw new IllegalArgumentException("Input Limit can not less than 0.");
        }

        hasLimit = true;
        // Calling limit again replaces the earlier limit; there is no second clause.
        mFetchRequest.setLimit(" limit " + rows);
        // The single-argument form clears any offset set by an earlier limit(number, offset).
        mFetchRequest.setOffset("");
        addLimitCondition(rows, INVALID_OFFSET);
        return this;
    }

    /**
     * Search for records of which a field value is not equal to the specified value.
     *
     * @param fieldName String
     * @param value     Short
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> notEqualTo(String fieldName, short value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_SHORT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.NOT_EQUAL_TO, fieldType, value);
        return fieldNotEqualTo(fieldName);
    }

    /**
     * Searches for records where the values of the specified fields are included in a short array.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param values    Short[]
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> in(String fieldName, Short[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_SHORT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(values, "Values must not be null.");
        addQueryCondition(fieldName, PredicateQueryType.IN, fieldType, new JSONArray(Arrays.asList(values)));

        return fieldIn(fieldName, buildFetchString(values));
    }

    /**
     * Searches for all records in which the value of the field is equal to the specified value.
     *
     * @param fieldName String
     * @param value     Integer
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, int value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.EQUAL_TO, fieldType, value);
        return fieldEqualTo(fieldName);
    }

    /**
     * Search for records whose field values are greater than (>) the specified value.
     *
     * @param fieldName String
     * @param value     Integer
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThan(String fieldName, int value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN, fieldType, value);
        return fieldGreaterThan(fieldName);
    }

    /**
     * Search for records whose field values are greater than or equal to (> =) the specified value.
     *
     * @param fieldName String
     * @param value     Integer
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, int value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldGreaterThanOrEqualTo(fieldName);
    }

    /**
     * Search for records whose field value is less than (<) the specified value.
     *
     * @param fieldName String
     * @param value     Integer
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThan(String fieldName, int value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN, fieldType, value);
        return fieldLessThan(fieldName);
    }

    /**
     * Search for records whose field values are less than or equal to (< =) the specified value.
     *
     * @param fieldName String
     * @param value     Integer
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, int value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldLessThanOrEqualTo(fieldName);
    }

    /**
     * Search for records of which a field value is not equal to the specified value.
     *
     * @param fieldName String
     * @param value     Integer
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> notEqualTo(String fieldName, int value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.NOT_EQUAL_TO, fieldType, value);
        return fieldNotEqualTo(fieldName);
    }

    /**
     * Searches for records where the values of the specified fields are included in an array of integers.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param values    Integer[]
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> in(String fieldName, Integer[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_INT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(values, "Values must not be null.");
        addQueryCondition(fieldName, PredicateQueryType.IN, fieldType, new JSONArray(Arrays.asList(values)));

        return fieldIn(fieldName, buildFetchString(values));
    }

    /**
     * Searches for all records whose field values are equal to the specified value.
     *
     * @param fieldName String
     * @param value     Long
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, long value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.EQUAL_TO, fieldType, value);
        return fieldEqualTo(fieldName);
    }

    /**
     * Search for records whose field value is greater than (>) the specified value.
     *
     * @param fieldName String
     * @param value     Long
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThan(String fieldName, long value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN, fieldType, value);
        return fieldGreaterThan(fieldName);
    }

    /**
     * Search for records whose field value is greater than or equal to (> =) the specified value.
     *
     * @param fieldName String
     * @param value     Long
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, long value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldGreaterThanOrEqualTo(fieldName);
    }

    /**
     * Search for records whose field value is less than (<) the specified value.
     *
     * @param fieldName String
     * @param value     Long
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThan(String fieldName, long value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN, fieldType, value);
        return fieldLessThan(fieldName);
    }

    /**
     * Search for records whose field values are less than or equal to (< =) the specified value.
     *
     * @param fieldName String
     * @param value     Long
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, long value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldLessThanOrEqualTo(fieldName);
    }

    /**
     * Search for records of which a field value is not equal to the specified value.
     *
     * @param fieldName String
     * @param value     Long
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> notEqualTo(String fieldName, long value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.NOT_EQUAL_TO, fieldType, value);
        return fieldNotEqualTo(fieldName);
    }

    /**
     * Search for records where the values of fields are included in a specified long array.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param values    Long[]
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> in(String fieldName, Long[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_LONG;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(values, "Values must not be null.");
        addQueryCondition(fieldName, PredicateQueryType.IN, fieldType, new JSONArray(Arrays.asList(values)));

        return fieldIn(fieldName, buildFetchString(values));
    }

    /**
     * Search for records whose field values are equal to the specified value.
     *
     * @param fieldName String
     * @param value     Double
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, double value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.EQUAL_TO, fieldType, value);
        return fieldEqualTo(fieldName);
    }

    /**
     * Search for records whose field values are greater than (>) the specified value.
     *
     * @param fieldName String
     * @param value     Double
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThan(String fieldName, double value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN, fieldType, value);
        return fieldGreaterThan(fieldName);
    }

    /**
     * Search for records whose field value is greater than or equal to (> =) the specified value.
     *
     * @param fieldName String
     * @param value     Double
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, double value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldGreaterThanOrEqualTo(fieldName);
    }

    /**
     * Search for records whose field value is less than (<) the specified value.
     *
     * @param fieldName String
     * @param value     Double
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThan(String fieldName, double value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN, fieldType, value);
        return fieldLessThan(fieldName);
    }

    /**
     * Search for records whose field values are less than or equal to (< =) the specified value.
     *
     * @param fieldName String
     * @param value     Double
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, double value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldLessThanOrEqualTo(fieldName);
    }

    /**
     * Search for records where field values are not equal to the specified values.
     *
     * @param fieldName String
     * @param value     Double
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> notEqualTo(String fieldName, double value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.NOT_EQUAL_TO, fieldType, value);
        return fieldNotEqualTo(fieldName);
    }

    /**
     * Searches for records where the values of fields are included in a specified double array.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param values    Double[]
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> in(String fieldName, Double[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DOUBLE;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(values, "Values must not be null.");

        addQueryCondition(fieldName, PredicateQueryType.IN, fieldType, new JSONArray(Arrays.asList(values)));
        return fieldIn(fieldName, buildFetchString(values));
    }

    /**
     * Search for records whose field values are equal to the specified values.
     *
     * @param fieldName String
     * @param value     Float
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, float value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.EQUAL_TO, fieldType, value);
        return fieldEqualTo(fieldName);
    }

    /**
     * Search for records whose field value is greater than (>) the specified value.
     *
     * @param fieldName String
     * @param value     Float
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThan(String fieldName, float value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN, fieldType, value);
        return fieldGreaterThan(fieldName);
    }

    /**
     * Search for records whose field value is greater than or equal to (> =) the specified value.
     *
     * @param fieldName String
     * @param value     Float
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, float value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldGreaterThanOrEqualTo(fieldName);
    }

    /**
     * Search for records whose field value is less than (<) the specified value.
     *
     * @param fieldName String
     * @param value     Float
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThan(String fieldName, float value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN, fieldType, value);
        return fieldLessThan(fieldName);
    }

    /**
     * Search for records whose field values are less than or equal to (< =) the specified value.
     *
     * @param fieldName String
     * @param value     Float
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, float value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldLessThanOrEqualTo(fieldName);
    }

    /**
     * Search for header records whose field value is greater than (>) the specified value.
     *
     * @param fieldName String
     * @param value     String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThan(String fieldName, String value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");
        Validator.checkSafe(value);
        Validator.checkLikeSafe(value);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN, fieldType, value);
        return fieldGreaterThan(fieldName);
    }

    /**
     * Searches for all records whose field values are greater than or equal to (> =) the specified value.
     *
     * @param fieldName String
     * @param value     String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, String value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");
        Validator.checkSafe(value);
        Validator.checkLikeSafe(value);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldGreaterThanOrEqualTo(fieldName);
    }

    /**
     * Search for records whose field value is less than (<) the specified value.
     *
     * @param fieldName String
     * @param value     String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThan(String fieldName, String value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");
        Validator.checkSafe(value);
        Validator.checkLikeSafe(value);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN, fieldType, value);
        return fieldLessThan(fieldName);
    }

    /**
     * Searches for all records whose field values are less than or equal to (< =) the specified value.
     *
     * @param fieldName String
     * @param value     String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, String value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");
        Validator.checkSafe(value);
        Validator.checkLikeSafe(value);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN_OR_EQUAL_TO, fieldType, value);
        return fieldLessThanOrEqualTo(fieldName);
    }

    /**
     * Search for all records whose field values are not equal to the specified values.
     *
     * @param fieldName String
     * @param value     Float
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> notEqualTo(String fieldName, float value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(fieldName, fieldType);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.NOT_EQUAL_TO, fieldType, value);
        return fieldNotEqualTo(fieldName);
    }

    /**
     * Search for records of which the values of fields are in a float array.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param values    Float[]
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> in(String fieldName, Float[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_FLOAT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(values, "Values must not be null.");

        addQueryCondition(fieldName, PredicateQueryType.IN, fieldType, new JSONArray(Arrays.asList(values)));
        // Float values are bound through "?" placeholders, one per element, unlike the
        // byte/short/int/long/double overloads, which inline literals.
        return fieldIn(fieldName, values);
    }

    /**
     * Search for records whose field values are equal to the specified values.
     *
     * @param fieldName String
     * @param value     String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, String value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        Validator.checkSafe(value);
        Validator.checkLikeSafe(value);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.EQUAL_TO, fieldType, value);
        return fieldEqualTo(fieldName);
    }

    /**
     * Search for records whose field values are not equal to the specified values.
     *
     * @param fieldName String
     * @param value     String
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> notEqualTo(String fieldName, String value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        Validator.checkSafe(value);
        Validator.checkLikeSafe(value);

        mFetchRequest.addSelectionArgs(value);
        addQueryCondition(fieldName, PredicateQueryType.NOT_EQUAL_TO, fieldType, value);
        return fieldNotEqualTo(fieldName);
    }

    /**
     * Searches for records in which the values of the specified fields are included in a string array.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param values    String[]
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> in(String fieldName, String[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_STRING;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(values, "Values must not be null.");

        // Every element is validated before anything is recorded, so one bad value leaves the
        // query unchanged.
        for (String value : values) {
            Validator.checkSafe(value);
            Validator.checkLikeSafe(value);
        }

        addQueryCondition(fieldName, PredicateQueryType.IN, fieldType, new JSONArray(Arrays.asList(values)));
        return fieldIn(fieldName, values);
    }

    /**
     * Query all fields that are equal to the specified value in all records.
     *
     * @param fieldName String
     * @param value     Date
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, Date value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        // Dates are compared as epoch milliseconds, both in the bound argument and in the JSON
        // value.
        mFetchRequest.addSelectionArgs(value.getTime());
        addQueryCondition(fieldName, PredicateQueryType.EQUAL_TO, fieldType, value.getTime());
        return fieldEqualTo(fieldName);
    }

    /**
     * Search for records where field values are not equal to the specified values.
     *
     * @param fieldName String
     * @param value     Date
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> notEqualTo(String fieldName, Date value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        mFetchRequest.addSelectionArgs(value.getTime());
        addQueryCondition(fieldName, PredicateQueryType.NOT_EQUAL_TO, fieldType, value.getTime());
        return fieldNotEqualTo(fieldName);
    }

    /**
     * Searches for all records whose field values are greater than the specified value.
     *
     * @param fieldName String
     * @param value     Date
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThan(String fieldName, Date value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        mFetchRequest.addSelectionArgs(value.getTime());
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN, fieldType, value.getTime());
        return fieldGreaterThan(fieldName);
    }

    /**
     * Search for records whose field values are greater than or equal to (> =) the specified values.
     *
     * @param fieldName String
     * @param value     Date
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, Date value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        mFetchRequest.addSelectionArgs(value.getTime());
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO, fieldType, value.getTime());
        return fieldGreaterThanOrEqualTo(fieldName);
    }

    /**
     * Search for records whose field values are less than the specified values.
     *
     * @param fieldName String
     * @param value     Date
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThan(String fieldName, Date value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        mFetchRequest.addSelectionArgs(value.getTime());
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN, fieldType, value.getTime());
        return fieldLessThan(fieldName);
    }

    /**
     * Search for records whose field values are less than or equal to (< =) the specified values.
     *
     * @param fieldName String
     * @param value     Date
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, Date value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        mFetchRequest.addSelectionArgs(value.getTime());
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN_OR_EQUAL_TO, fieldType, value.getTime());
        return fieldLessThanOrEqualTo(fieldName);
    }

    /**
     * Searches for all records in which the values of the specified fields are included in the specified date array.
     * The array parameters of this search criterion do not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param values    Date[]
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> in(String fieldName, Date[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_DATE;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(values, "Values must not be null.");

        // The JSON value comes from Validator.encodeArray, while the SQL text inlines getTime()
        // values directly.
        addQueryCondition(fieldName, PredicateQueryType.IN, fieldType, Validator.encodeArray(values));
        StringBuilder listStr = new StringBuilder();
        for (Date date : values) {
            listStr.append(date.getTime());
            listStr.append(",");
        }
        // Drops the trailing comma. For example, two dates at 1000 and 2000 ms build "1000,2000,"
        // and become "1000,2000".
        listStr.deleteCharAt(listStr.length() - 1);
        return fieldIn(fieldName, listStr.toString());
    }

    /**
     * Search for records whose field values are equal to the specified value.
     *
     * @param fieldName String
     * @param value     Text
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, Text value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        Validator.checkLikeSafe(value.get());

        mFetchRequest.addSelectionArgs(value.get());
        addQueryCondition(fieldName, PredicateQueryType.EQUAL_TO, fieldType, value.get());
        return fieldEqualTo(fieldName);
    }

    /**
     * Search for records where field values are not equal to the specified values.
     *
     * @param fieldName String
     * @param value     Text
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> notEqualTo(String fieldName, Text value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        Validator.checkLikeSafe(value.get());

        mFetchRequest.addSelectionArgs(value.get());
        addQueryCondition(fieldName, PredicateQueryType.NOT_EQUAL_TO, fieldType, value.get());
        return fieldNotEqualTo(fieldName);
    }

    /**
     * Searches for all records whose field values are greater than the specified value.
     *
     * @param fieldName String
     * @param value     Text
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThan(String fieldName, Text value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        Validator.checkLikeSafe(value.get());

        mFetchRequest.addSelectionArgs(value.get());
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN, fieldType, value.get());
        return fieldGreaterThan(fieldName);
    }

    /**
     * Search for records whose field values are greater than or equal to (> =) the specified values.
     *
     * @param fieldName String
     * @param value     Text
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, Text value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        Validator.checkLikeSafe(value.get());

        mFetchRequest.addSelectionArgs(value.get());
        addQueryCondition(fieldName, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO, fieldType, value.get());
        return fieldGreaterThanOrEqualTo(fieldName);
    }

    /**
     * Search for records whose field values are less than (<) the specified values.
     *
     * @param fieldName String
     * @param value     Text
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThan(String fieldName, Text value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        Validator.checkLikeSafe(value.get());

        mFetchRequest.addSelectionArgs(value.get());
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN, fieldType, value.get());
        return fieldLessThan(fieldName);
    }

    /**
     * Searches for all records whose field values are less than or equal to (< =) the specified value.
     *
     * @param fieldName String
     * @param value     Text
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, Text value) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(value, "Value must not be null.");

        Validator.checkLikeSafe(value.get());

        mFetchRequest.addSelectionArgs(value.get());
        addQueryCondition(fieldName, PredicateQueryType.LESS_THAN_OR_EQUAL_TO, fieldType, value.get());
        return fieldLessThanOrEqualTo(fieldName);
    }

    /**
     * Search for records where the values of the specified fields are included in a Text array.
     * This query does not support querying data with Bytearray fields.
     *
     * @param fieldName String
     * @param values    Text[]
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> in(String fieldName, Text[] values) {
        FieldType fieldType = FieldType.OBJECT_FIELD_TYPE_TEXT;
        checkFieldValidity(fieldName, fieldType);
        Validator.checkNotNull(values, "Values must not be null.");

        // Text wrappers are unwrapped to plain strings so they can go into the JSON array and the
        // "?" placeholders.
        String[] newValues = new String[values.length];
        for (int i = 0; i < newValues.length; i++) {
            newValues[i] = values[i].get();
        }

        for (Text value : values) {
            Validator.checkLikeSafe(value.get());
        }

        addQueryCondition(fieldName, PredicateQueryType.IN, fieldType, new JSONArray(Arrays.asList(newValues)));
        return fieldIn(fieldName, newValues);
    }

    /**
     * Rejects a query that ends in and/or, and a query whose beginGroup/endGroup calls are
     * unbalanced or closed before they are opened.
     */
    void checkQueryConditionValidity() {
        if (lastQueryType == RelationType.OR || lastQueryType == RelationType.AND) {
            throw new IllegalArgumentException("near \"" + lastQueryType.getCondition() + "\": syntax error.");
        }

        // For example, "(())" passes, while "(", ")(" and "())" fail.
        if (!checkGroupDirectionValidity(allGroupStr.toString())) {
            throw new IllegalArgumentException("The query beginGroup and endGroup should come in pairs with right direction.");
        }
    }

    FetchRequest getFetchRequest() {
        synchronized (lock) {
            // Builds the native request under the lock; the same request object is returned
            // afterwards.
            mFetchRequest.generateNativeFetchRequest();
        }
        return mFetchRequest;
    }

    FetchRequest getAggregateFetchRequest(String fieldName, AggregateQueryType aggregateQueryType,
                                          String aaid, long aaidHash, boolean needEncrypt) {
        Field field = checkFieldValidity(fieldName);
        // COUNT accepts any field. Other aggregates need a numeric field and must be a condition
        // type allowed on encrypted fields.
        if (aggregateQueryType != AggregateQueryType.COUNT) {
            checkNumericFieldTypeValidity(field);
            checkSupportForEncryptField(EntityMeta.isEncrypted(field), aggregateQueryType.name());
        }

        // The aggregate counts toward the 30-condition limit. It is recorded in the JSON list,
        // where verifyPaginationQuery rejects it.
        addQueryCondition(fieldName, aggregateQueryType.getCondition());

        synchronized (lock) {
            // The aggregate column is added only for this one request. revertTargetFields restores
            // the saved target fields, so a later plain fetch is unaffected.
            mFetchRequest.stashTargetFields();
            String targetField = mFetchRequest.getTargetFields();
            // Appends the aggregate's condition name followed by the quoted field, as in
            // <condition>("price").
            targetField += aggregateQueryType.getCondition() + "(\"" + fieldName + "\")";
            mFetchRequest.setTargetFields(targetField);
            generateAggregateQueryCondition(aaid, aaidHash, needEncrypt);
            mFetchRequest.generateNativeFetchRequest();
            mFetchRequest.revertTargetFields();
        }
        return mFetchRequest;
    }

    /**
     * Closes the group of query conditions opened by beginGroup.
     *
     * @return CloudDBZoneQuery<T>
     */
    public CloudDBZoneQuery<T> endGroup() {
        // The JSON end marker is written before the empty-group check below.
        addEndGroupCondition();
        // An empty group, beginGroup directly followed by endGroup, is a syntax error.
        if (lastQueryType == RelationType.BEGIN_GROUP) {
            throw new IllegalArgumentException("near \"" + RelationType.END_GROUP.getCondition() + "\": syntax error.");
        }

        RelationType endConditionQuery = RelationType.END_GROUP;
        // A group cannot close right after and/or.
        verifyQueryConditionTypeShouldNotNearByOrAnd(endConditionQuery.getCondition());

        StringBuilder sql = mFetchRequest.getSqlRequest();
        // No relation prefix is written, because ")" closes the preceding condition.
        sql.append(")");
        mFetchRequest.setSqlRequest(sql);
        allGroupStr.append(")");

        addQueryCondition(endConditionQuery);
        beginGroupCount--;
        return this;
    }

    /**
     * Sets the maximum number of returned records and the offset of the first returned record.
     *
     * @param number int
     * @param offset int
     * @return CloudDBZoneQuery
     */
    public CloudDBZoneQuery<T> limit(int number, int offset) {
        // Both values must be non-negative. Zero is allowed for either.
        if (number < 0 || offset < 0) {
            throw new IllegalArgumentException("Input Limit and Offset can not less than 0.");
        }

        hasLimit = true;
        mFetchRequest.setLimit(" limit " + number);
        mFetchRequest.setOffset(" offset " + offset);
        addLimitCondition(number, offset);
        return this;
    }

    boolean getPaginateFlag() {
        return isPaginate;
    }

    /**
     * Returns the order-by field names in condition order, with any "#ope" suffix removed,
     * formatted as a list string such as "[age, id]". Reads tempConditions, so it reflects the
     * last generation.
     */
    String getIndexByQueryCondition() {
        List<String> directionFields = new ArrayList<>();
        try {
            for (int i = 0; i < tempConditions.length(); i++) {
                Object conditionObj = tempConditions.getJSONObject(i).get("conditionType");
                if (PredicateQueryType.ORDER_BY.getCondition().equals(conditionObj)) {
                    Object fieldsObj = tempConditions.getJSONObject(i).get("fieldName");
                    if (fieldsObj instanceof String) {
                        // Encrypted order-by fields are stored as "name#ope"; only the part before
                        // '#' is kept.
                        String field = ((String) fieldsObj).split("#")[0];
                        directionFields.add(field);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
        return directionFields.toString();
    }

    /**
     * Order matters. Encryption runs before pagination adds its conditions, so pagination values
     * are encrypted separately inside supplementsCloudPaginateQuery. Validity is checked last,
     * after pagination has appended its SQL.
     */
    void generateQueryCondition(String aaid, long aaidHash, boolean needEncrypt) {
        try {
            generateTempQueryConditions();
            encryptionQueryCondition(aaid, aaidHash, needEncrypt);
            generatePaginationCondition(aaid, aaidHash, needEncrypt);
            checkQueryConditionValidity();

            JSONObject result = new JSONObject();
            result.put("queryConditions", tempConditions);
            String queryConditionStr = result.toString();
            mFetchRequest.setQueryCondition(queryConditionStr);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Pagination is verified only so that it can be rejected; aggregate queries never add
     * pagination conditions.
     */
    void generateAggregateQueryCondition(String aaid, long aaidHash, boolean needEncrypt) {
        try {
            if (paginateObject != null) {
                verifyPaginationQuery();
            }

            generateTempQueryConditions();
            // Unlike the plain path, validity is checked before encryption.
            checkQueryConditionValidity();
            encryptionQueryCondition(aaid, aaidHash, needEncrypt);

            JSONObject result = new JSONObject();
            result.put("queryConditions", tempConditions);
            String queryConditionStr = result.toString();
            mFetchRequest.setQueryCondition(queryConditionStr);
        } catch (JSONException e) {
            Log.w(TAG, "generate query condition failed.");
            throw new IllegalArgumentException();
        }
    }

    /**
     * Arrays.toString gives "[1, 2, 3]"; stripping the brackets leaves "1, 2, 3" for an inline IN
     * list. A null array gives "".
     */
    private String buildFetchString(Object[] objectVec) {
        if (objectVec == null) {
            return "";
        }
        String jsArrayToString = Arrays.toString(objectVec);
        return jsArrayToString.substring(1, jsArrayToString.length() - 1);
    }

    /**
     * Checks run before any state changes: field existence, encryption support for this condition,
     * and a non-empty IN list. A failed check leaves the query untouched.
     */
    private void addQueryCondition(String fieldName, PredicateQueryType queryType, FieldType fieldType, Object value) {
        try {
            Field field = checkFieldValidity(fieldName);
            checkSupportForEncryptField(EntityMeta.isEncrypted(field), queryType.getCondition());
            checkEmptyArrayQueryWithIn(queryType, value);
            // Set before counting, so that and()/or() may follow this condition.
            lastQueryType = queryType;

            checkAllQueryTypeCount();
            JSONObject condition = new JSONObject();
            condition.put("conditionType", queryType.getCondition());
            condition.put("fieldName", fieldName);
            condition.put("fieldType", fieldType.getCode());
            condition.put("value", value);
            // Each predicate is also registered as a subscription snapshot condition, using the
            // same field, type and value as the JSON entry.
            DataValue snapshotValue = new DataValue(fieldType, value);
            FetchRequest.SnapshotCondition queryCondition = new FetchRequest.SnapshotCondition(
                    fieldName, fieldType, queryType.getCondition(), snapshotValue);
            mFetchRequest.addSubscriptionCondition(queryCondition);
            queryConditions.put(condition);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Used for null checks and aggregates. These carry no value or type code and do not update
     * lastQueryType.
     */
    private void addQueryCondition(String fieldName, String queryType) {
        try {
            JSONObject condition = new JSONObject();
            condition.put("fieldName", fieldName);
            condition.put("conditionType", queryType);
            checkAllQueryTypeCount();
            queryConditions.put(condition);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    private CloudDBZoneQuery<T> fieldEqualTo(String fieldName) {
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" = ? ");
        mFetchRequest.setSqlRequest(sql);
        return this;
    }

    private CloudDBZoneQuery<T> fieldNotEqualTo(String fieldName) {
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" != ? ");
        mFetchRequest.setSqlRequest(sql);
        return this;
    }

    private CloudDBZoneQuery<T> fieldGreaterThan(String fieldName) {
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" > ? ");
        mFetchRequest.setSqlRequest(sql);
        return this;
    }

    private CloudDBZoneQuery<T> fieldGreaterThanOrEqualTo(String fieldName) {
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" >= ? ");
        mFetchRequest.setSqlRequest(sql);
        return this;
    }

    private CloudDBZoneQuery<T> fieldLessThan(String fieldName) {
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" < ? ");
        mFetchRequest.setSqlRequest(sql);
        return this;
    }

    private CloudDBZoneQuery<T> fieldLessThanOrEqualTo(String fieldName) {
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName)).append(" <= ? ");
        mFetchRequest.setSqlRequest(sql);
        return this;
    }

    private CloudDBZoneQuery<T> fieldIn(String fieldName, String targetField) {
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        // The target list is inlined verbatim, e.g. "\"age\" IN  ( 1, 2 )".
        sql.append(jointQuotation(fieldName)).append(" IN ").append(" ( ").append(targetField).append(" )");
        mFetchRequest.setSqlRequest(sql);
        return this;
    }

    private CloudDBZoneQuery<T> fieldIn(String fieldName, Float[] values) {
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName));
        sql.append(" IN ");
        sql.append(" ( ");
        // Adds one "?" and one bound argument per element. For three values this gives "( ? ,? ,?
        // )". An empty array never gets here, because addQueryCondition rejects it first.
        int length = values.length;
        for (int i = 0; i < length; i++) {
            mFetchRequest.addSelectionArgs(values[i].floatValue());
            if (i < length - 1) {
                sql.append("? ,");
            } else {
                sql.append("? )");
            }
        }
        mFetchRequest.setSqlRequest(sql);
        return this;
    }

    private CloudDBZoneQuery<T> fieldIn(String fieldName, String[] values) {
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);
        sql.append(jointQuotation(fieldName));
        sql.append(" IN ");
        sql.append(" ( ");
        int length = values.length;
        for (int i = 0; i < length; i++) {
            mFetchRequest.addSelectionArgs(values[i]);
            if (i < length - 1) {
                sql.append("? ,");
            } else {
                sql.append("? )");
            }
        }
        mFetchRequest.setSqlRequest(sql);
        return this;
    }

    /**
     * For relations and group markers. They are added to the snapshot conditions, and the
     * last-type check relies on them.
     */
    private void addQueryCondition(QueryType queryCondition) {
        lastQueryType = queryCondition;
        checkAllQueryTypeCount();
        FetchRequest.SnapshotCondition condition = new FetchRequest.SnapshotCondition(queryCondition.getCondition());
        mFetchRequest.addSubscriptionCondition(condition);
    }

    private void addBeginGroupCondition() {
        try {
            JSONObject condition = new JSONObject();
            condition.put("conditionType", RelationType.BEGIN_GROUP.getCondition());
            queryConditions.put(condition);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    private void addEndGroupCondition() {
        try {
            JSONObject condition = new JSONObject();
            condition.put("conditionType", RelationType.END_GROUP.getCondition());
            queryConditions.put(condition);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    private void addOrCondition() {
        try {
            JSONObject condition = new JSONObject();
            condition.put("conditionType", RelationType.OR.getCondition());
            queryConditions.put(condition);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    private void addOrderByCondition(String fieldName, String direction) {
        try {
            Field field = checkFieldValidity(fieldName);
            boolean needOpeOrder = EntityMeta.isEncrypted(field);

            JSONObject condition = new JSONObject();
            if (needOpeOrder) {
                // Encrypted fields are sorted through their "#ope" companion column.
                condition.put("fieldName", fieldName + "#ope");
            } else {
                condition.put("fieldName", fieldName);
            }

            condition.put("conditionType", PredicateQueryType.ORDER_BY.getCondition());
            condition.put("value", direction);
            queryConditions.put(condition);
        } catch (JSONException e) {
            Log.w(TAG, "addOrderByCondition: add direction condition failed.");
            throw new IllegalArgumentException();
        }
    }

    /**
     * Writes to tempConditions, not queryConditions, so the appended primary-key sort exists only
     * in the generated request.
     */
    private void addPrimaryKeyToOrderByCondition(String fieldName, String direction) {
        try {
            checkFieldValidity(fieldName);
            JSONObject condition = new JSONObject();
            condition.put("fieldName", fieldName);
            condition.put("conditionType", PredicateQueryType.ORDER_BY.getCondition());
            condition.put("value", direction);
            tempConditions.put(condition);
        } catch (JSONException e) {
            Log.w(TAG, "addPaginateOrderByCondition: add direction condition failed.");
            throw new IllegalArgumentException();
        }
    }

    /**
     * Limit is refused inside a group and directly after and/or.
     */
    private void addLimitCondition(int number, int offset) {
        PredicateQueryType conditionType = PredicateQueryType.LIMIT_CONDITION;
        verifyQueryConditionTypeShouldNotAppearInGroup(conditionType.getCondition());
        verifyQueryConditionTypeShouldNotNearByOrAnd(conditionType.getCondition());

        try {
            JSONObject value = new JSONObject();
            if (offset != INVALID_OFFSET) {
                value.put("offset", offset);
            }
            value.put("number", number);

            // At most one limit entry is kept. A later call overwrites the value of the first one
            // in place.
            for (int i = 0; i < queryConditions.length(); i++) {
                JSONObject oldLimitCondition = queryConditions.getJSONObject(i);
                if (PredicateQueryType.LIMIT_CONDITION.getCondition().equals(oldLimitCondition.getString("conditionType"))) {
                    oldLimitCondition.put("value", value);
                    return;
                }
            }

            JSONObject condition = new JSONObject();
            condition.put("conditionType", PredicateQueryType.LIMIT_CONDITION.getCondition());
            condition.put("value", value);
            queryConditions.put(condition);
        } catch (JSONException e) {
            Log.w(TAG, "addLimitCondition: add limit condition failed.");
            throw new IllegalArgumentException();
        }
    }

    /**
     * Binds a Date as epoch milliseconds. Values of any other type are skipped.
     */
    private void addSelectionArgsDate(Field field) throws IllegalAccessException {
        Object fieldValue = field.get(paginateObject);
        if (fieldValue instanceof Date) {
            mFetchRequest.addSelectionArgs(((Date) fieldValue).getTime());
        }
    }

    /**
     * Binds one argument per allOrderBys entry, in the same order as the "(?,?...)" written by
     * supplementsLocalPaginateQuery. A null value throws, because every sort key is needed for the
     * comparison.
     */
    private void addLocalPaginateQueryArgs() {
        for (String fieldName : allOrderBys) {
            Field field = CloudDBZoneObjectSchema.getFieldByName(fieldName, mClazz);
            field.setAccessible(true);
            try {
                Object fieldValue = field.get(paginateObject);
                if (fieldValue == null) {
                    throw new IllegalArgumentException(
                            "The query object primary or OrderBy key values must be set.");
                }

                // Values are rebound in their declared field type. Boolean, Text and byte-array
                // fields reach the default branch and throw.
                FieldType fieldType = Validator.parseFieldType(field.getGenericType().toString());

                switch (fieldType) {
                    case OBJECT_FIELD_TYPE_BYTE:
                        mFetchRequest.addSelectionArgs(Byte.parseByte(fieldValue.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_SHORT:
                        mFetchRequest.addSelectionArgs(Short.parseShort(fieldValue.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_INT:
                        mFetchRequest.addSelectionArgs(Integer.parseInt(fieldValue.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_LONG:
                        mFetchRequest.addSelectionArgs(Long.parseLong(fieldValue.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_FLOAT:
                        mFetchRequest.addSelectionArgs(Float.parseFloat(fieldValue.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_DOUBLE:
                        mFetchRequest.addSelectionArgs(Double.parseDouble(fieldValue.toString()));
                        break;
                    case OBJECT_FIELD_TYPE_STRING:
                        mFetchRequest.addSelectionArgs(String.valueOf(fieldValue));
                        break;
                    case OBJECT_FIELD_TYPE_DATE:
                        addSelectionArgsDate(field);
                        break;
                    default:
                        throw new IllegalArgumentException("The query object has illegal type field.");
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Get input query object field value failed.");
            }
        }
    }

    /**
     * Writes " AND " or " OR " unless the previous call cleared needAppendAnd. In every case the
     * flag is reset, so only the next fragment is affected.
     */
    private void appendRelationType(StringBuilder sql, RelationType conditionType) {
        if (needAppendAnd) {
            sql.append(" ").append(conditionType.getCondition()).append(" ");
        }
        needAppendAnd = true;
    }

    /**
     * The counter is incremented before the check, so 30 entries pass and the 31st throws.
     */
    private void checkAllQueryTypeCount() {
        allQueryTypeCount++;

        if (allQueryTypeCount > MAX_QUERY_TYPE_COUNT) {
            throw new IllegalArgumentException("Query type exceeds the limit.");
        }
    }

    private void checkBaseQueryTypeBefore(RelationType conditionType) {
        boolean isValidRelationType = ConditionSets.RELATION_AFTER.matches(lastQueryType.getCondition());
        // A relation may not be the first call. Otherwise it must follow a type in RELATION_AFTER,
        // or endGroup.
        if (lastQueryType == PredicateQueryType.DEFAULT_TYPE
                || !isValidRelationType && lastQueryType != RelationType.END_GROUP) {
            throw new IllegalArgumentException("near \"" + conditionType.getCondition() + "\": syntax error.");
        }
    }

    private void checkEmptyArrayQueryWithIn(PredicateQueryType conditionType, Object value) {
        if (conditionType == PredicateQueryType.IN && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // IN with no values is rejected, because it would produce "IN ( )".
            if (array.length() <= 0) {
                throw new IllegalArgumentException("Query value condition is empty.");
            }
        }
    }

    private void checkFieldValidity(String fieldName, FieldType fieldType) {
        Field field = checkFieldValidity(fieldName);
        // The value's type must match the declared field type exactly. For example, equalTo with
        // an int on a long field throws.
        if (Validator.parseFieldType(field.getGenericType().toString()).getCode() != fieldType.getCode()) {
            throw new IllegalArgumentException("The field type mismatches the value type.");
        }
    }

    private Field checkFieldValidity(String fieldName) {
        Validator.checkNotNull(fieldName, "Field name must not be null.");
        try {
            // Only fields declared directly on the entity class are found. Inherited fields are
            // not.
            return mClazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("The field name is null or does not exist.");
        }
    }

    private boolean checkGroupDirectionValidity(String groupStr) {
        Deque<Character> groupStack = new LinkedList<>();
        for (int i = 0; i < groupStr.length(); i++) {
            char str = groupStr.charAt(i);
            if (str == '(') {
                // Each '(' pushes the ')' expected to close it. A ')' that arrives with nothing
                // open fails at once.
                groupStack.push(')');
            } else if (groupStack.isEmpty() || groupStack.peek() != str) {
                return false;
            } else {
                groupStack.pop();
            }
        }
        return groupStack.isEmpty();
    }

    private void checkNumericFieldTypeValidity(Field field) {
        FieldType fieldType = Validator.parseFieldType(field.getGenericType().toString());
        switch (fieldType) {
            case OBJECT_FIELD_TYPE_BYTE:
            case OBJECT_FIELD_TYPE_SHORT:
            case OBJECT_FIELD_TYPE_INT:
            case OBJECT_FIELD_TYPE_LONG:
            case OBJECT_FIELD_TYPE_FLOAT:
            case OBJECT_FIELD_TYPE_DOUBLE:
                return;
            default:
                throw new IllegalArgumentException("The field type is not numeric.");
        }
    }

    /**
     * Condition types in the supported sets pass for every field. Any other type passes only when
     * the field is not encrypted.
     */
    private void checkSupportForEncryptField(boolean needEncrypt, String conditionType) {
        if (ConditionSets.ENCRYPT_SUPPORTED_1.matches(conditionType)
                || ConditionSets.ENCRYPT_SUPPORTED_2.matches(conditionType)
                || ConditionSets.ENCRYPT_SUPPORTED_3.matches(conditionType)) {
            return;
        }
        if (needEncrypt) {
            throw new IllegalArgumentException("Encrypted field does not support " + conditionType + ".");
        }
    }

    private void encryptionQueryCondition(String aaid, long aaidHash, boolean needEncrypt) throws JSONException {
        // Without encryption the conditions keep their plain field names and values.
        if (!needEncrypt) {
            Log.d(TAG, "no need to encrypt");
            return;
        }

        for (int i = 0; i < tempConditions.length(); i++) {
            JSONObject conditionObject = tempConditions.getJSONObject(i);
            String conditionStr = conditionObject.getString("conditionType");
            if (ConditionSets.ENCRYPT_VALUE.matches(conditionStr)) {
                FieldType fieldType = FieldType.fromCode(conditionObject.getInt("fieldType"));
                Object value = conditionObject.get("value");
                DataValue dataValue = new DataValue(fieldType, value);

                String fieldName = conditionObject.getString("fieldName");
                Field field = checkFieldValidity(fieldName);
                if (EntityMeta.isEncrypted(field)) {
                    // Encrypted value conditions are redirected to the "#ope" column and sent as
                    // STRING with the encrypted value. This applies only to condition types in
                    // ENCRYPT_VALUE.
                    conditionObject.put("fieldName", fieldName + "#ope");
                    conditionObject.put("fieldType", FieldType.OBJECT_FIELD_TYPE_STRING.getCode());
                    conditionObject.put("value", dataValue.encryptedObject(aaid, aaidHash, mClazz.getSimpleName(), fieldName));
                }
            }
        }
    }

    /**
     * Copies only the known keys of each condition into fresh objects, so later rewrites never
     * change queryConditions. A non-integer fieldType throws as IllegalArgumentException.
     */
    private void generateTempQueryConditions() {
        tempConditions = new JSONArray();
        try {
            for (int i = 0; i < queryConditions.length(); i++) {
                JSONObject origin = queryConditions.getJSONObject(i);
                JSONObject tempConditionObject = new JSONObject();
                if (origin.has("conditionType")) {
                    tempConditionObject.put("conditionType", origin.getString("conditionType"));
                }
                if (origin.has("fieldName")) {
                    tempConditionObject.put("fieldName", origin.getString("fieldName"));
                }
                if (origin.has("fieldType")) {
                    tempConditionObject.put("fieldType", origin.getInt("fieldType"));
                }
                if (origin.has("value")) {
                    tempConditionObject.put("value", origin.get("value"));
                }
                tempConditions.put(i, tempConditionObject);
            }
        } catch (JSONException e) {
            Log.w(TAG, "generate temp query conditions failed.");
            throw new IllegalArgumentException();
        }
    }

    /**
     * Compares raw names. An encrypted order-by stored as "id#ope" does not match "id", so that
     * key would be added again.
     */
    private boolean isPrimaryKeyInCondition(String fieldName) {
        try {
            for (int i = 0; i < tempConditions.length(); i++) {
                JSONObject conditionObj = tempConditions.getJSONObject(i);
                if (PredicateQueryType.ORDER_BY.getCondition().equals(conditionObj.getString("conditionType"))
                    && fieldName.equals(conditionObj.getString("fieldName"))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "check primary key in condition failed.");
            throw new IllegalArgumentException();
        }
        return false;
    }

    /**
     * Double-quotes an identifier, so "age" becomes "\"age\"". Null or empty becomes "".
     */
    private String jointQuotation(String field) {
        if (field == null || field.isEmpty()) {
            return "";
        }
        return "\"" + field + "\"";
    }

    /**
     * Order: verify the conditions, complete the sort keys, add the cloud condition, then the
     * local SQL and its arguments. The last two read allOrderBys after the primary keys are
     * appended.
     */
    private void generatePaginationCondition(String aaid, long aaidHash, boolean needEncrypt) throws JSONException {
        if (paginateObject == null) {
            return;
        }
        verifyPaginationQuery();
        supplementsOrderByFields();
        supplementsCloudPaginateQuery(aaid, aaidHash, needEncrypt);
        supplementsLocalPaginateQuery();
        addLocalPaginateQueryArgs();
    }

    private void supplementsCloudPaginateQuery(String aaid, long aaidHash, boolean needEncrypt) throws JSONException {
        JSONArray paginateValues = new JSONArray();
        for (String fieldName : allOrderBys) {
            Field field = CloudDBZoneObjectSchema.getFieldByName(fieldName, mClazz);
            field.setAccessible(true);
            try {
                Object object = field.get(paginateObject);
                if (object == null) {
                    throw new IllegalArgumentException(
                            "The query object primary or OrderBy key values must be set.");
                }
                // A sort value is encrypted only when encryption is on and the field is marked
                // encrypted, matching the "#ope" rewrite of other conditions.
                if (needEncrypt && EntityMeta.isEncrypted(field)) {
                    FieldType fieldType = Validator.parseFieldType(field.getGenericType().toString());
                    DataValue dataValue = new DataValue(fieldType, object);
                    object = dataValue.encryptedObject(aaid, aaidHash, mClazz.getSimpleName(), fieldName);
                }

                // Dates are sent as epoch milliseconds and Text as its string. Other values are
                // sent as-is.
                if (object instanceof Date) {
                    paginateValues.put(((Date) object).getTime());
                } else if (object instanceof Text) {
                    paginateValues.put(((Text) object).get());
                } else {
                    paginateValues.put(object);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Get input query object field value failed.");
            }
        }

        JSONObject conditionObject = new JSONObject();
        // A single condition carries all sort-key values, in allOrderBys order.
        conditionObject.put("conditionType", paginateType.getCondition());
        conditionObject.put("value", paginateValues);
        tempConditions.put(conditionObject);
    }

    /**
     * Builds a row-value comparison, e.g. START_AFTER with asc on sort keys age and id gives
     * ("age","id") > (?,?).
     */
    private void supplementsLocalPaginateQuery() {
        StringBuilder sql = mFetchRequest.getSqlRequest();
        appendRelationType(sql, RelationType.AND);

        sql.append("(");
        for (String fieldName : allOrderBys) {
            Field field = CloudDBZoneObjectSchema.getFieldByName(fieldName, mClazz);
            sql.append("\"");
            sql.append(field.getName());
            sql.append("\"");
            sql.append(",");
        }
        // Replaces the trailing comma with the closing parenthesis.
        sql.replace(sql.length() - 1, sql.length(), ")");

        // Ascending: START_AFTER >, START_AT >=, END_AT <=, END_BEFORE <. Descending reverses each
        // operator.
        switch (paginateType) {
            case START_AFTER:
                if (PredicateQueryType.ORDER_BY_ASC.getCondition().equals(paginateOrderByType)) {
                    sql.append(" > ");
                } else {
                    sql.append(" < ");
                }
                break;
            case START_AT:
                if (PredicateQueryType.ORDER_BY_ASC.getCondition().equals(paginateOrderByType)) {
                    sql.append(" >= ");
                } else {
                    sql.append(" <= ");
                }
                break;
            case END_AT:
                if (PredicateQueryType.ORDER_BY_ASC.getCondition().equals(paginateOrderByType)) {
                    sql.append(" <= ");
                } else {
                    sql.append(" >= ");
                }
                break;
            case END_BEFORE:
                if (PredicateQueryType.ORDER_BY_ASC.getCondition().equals(paginateOrderByType)) {
                    sql.append(" < ");
                } else {
                    sql.append(" > ");
                }
                break;
            default:
                break;
        }

        sql.append("(");
        for (int i = 0; i < allOrderBys.size(); i++) {
            sql.append("?");
            sql.append(",");
        }
        sql.replace(sql.length() - 1, sql.length(), ")");

        mFetchRequest.setSqlRequest(sql);
    }

    /**
     * Appends primary keys to the sort so the row comparison picks out a single position. Example
     * with no orderBy and key id: the order becomes " order by \"id\" asc", with the trailing
     * space trimmed; a second key follows as ",\"k\" asc".
     */
    private void supplementsOrderByFields() {
        StringBuilder order = mFetchRequest.getOrder();
        if (!isSorted) {
            order.append(" order by ");
        }

        for (String key : primaryKeys) {
            if (isSorted) {
                if (!isPrimaryKeyInCondition(key)) {
                    // The key sorts in the same direction as the user's orderBy, because one row
                    // comparison cannot mix directions.
                    addPrimaryKeyToOrderByCondition(key, paginateOrderByType);
                }
                if (!allOrderBys.contains(key)) {
                    order.append(",");
                    order.append(jointQuotation(key)).append(" ")
                            .append(paginateOrderByType).append(" ");
                    allOrderBys.add(key);
                }
            } else {
                // With no user sort, primary keys sort ascending, and that becomes the pagination
                // direction.
                PredicateQueryType pkQueryType = PredicateQueryType.ORDER_BY_ASC;
                addPrimaryKeyToOrderByCondition(key, pkQueryType.getCondition());
                order.append(jointQuotation(key)).append(" ").append(pkQueryType.getCondition()).append(" ");
                allOrderBys.add(key);
                paginateOrderByType = pkQueryType.getCondition();
                isSorted = true;
            }
        }

        // Removes the one trailing space after the last direction.
        if (",".equals(order.substring(order.length() - 1)) || " ".equals(order.substring(order.length() - 1))) {
            mFetchRequest.setOrder(order.deleteCharAt(order.length() - 1));
        }
    }

    /**
     * Rejects duplicate sort fields, aggregates, any condition outside EqualTo/OrderBy/Limit, and
     * an EqualTo that comes after an OrderBy.
     */
    private void verifyPaginationQuery() throws JSONException {
        if (allOrderBys.size() != new HashSet<>(allOrderBys).size()) {
            throw new IllegalArgumentException("The query of pagination OrderBy has duplicate field.");
        }

        boolean orderBySeen = false;
        for (int i = 0; i < queryConditions.length(); i++) {
            JSONObject conditionObject = queryConditions.getJSONObject(i);
            String conditionType = conditionObject.getString("conditionType");
            if (AggregateQueryType.isAggregate(conditionType)) {
                throw new IllegalArgumentException("The query condition of pagination does not support aggregate query.");
            }
            if (!ConditionSets.PAGINATE_ALLOWED.matches(conditionType)) {
                throw new IllegalArgumentException("The query condition of pagination only support EqualTo, OrderBy, Limit.");
            }

            if (PredicateQueryType.EQUAL_TO.getCondition().equals(conditionType)) {
                if (orderBySeen) {
                    throw new IllegalArgumentException("The EqualTo must be before OrderBy in the query of pagination.");
                }
                verifyConditionEqualTo(conditionObject);
            }

            if (PredicateQueryType.ORDER_BY.getCondition().equals(conditionType)) {
                verifyConditionOrderBy(conditionObject);
                orderBySeen = true;
            }
        }
    }

    private void verifyConditionEqualTo(JSONObject conditionObject) throws JSONException {
        String fullFieldName = conditionObject.getString("fieldName");
        String fieldName = fullFieldName.split("#")[0];
        // The name before any "#ope" suffix is compared against the primary keys.
        if (primaryKeys.contains(fieldName)) {
            throw new IllegalArgumentException("The query condition EqualTo field of pagination does not support primary key.");
        }

        String order = mFetchRequest.getOrder().toString();
        // This is a substring test against the whole order clause text.
        if (order.contains(fieldName)) {
            throw new IllegalArgumentException("The query condition of pagination EqualTo field can not be the same with OrderBy field.");
        }

        Field field = CloudDBZoneObjectSchema.getFieldByName(fieldName, mClazz);
        FieldType fieldType = Validator.parseFieldType(field.getGenericType().toString());
        if (fieldType == FieldType.OBJECT_FIELD_TYPE_TEXT) {
            throw new IllegalArgumentException("The query of pagination EqualTo field does not support Text.");
        }
    }

    private void verifyConditionOrderBy(JSONObject conditionObject) throws JSONException {
        String fullFieldName = conditionObject.getString("fieldName");
        String fieldName = fullFieldName.split("#")[0];
        Field field = CloudDBZoneObjectSchema.getFieldByName(fieldName, mClazz);

        // Every order-by must use the direction of the last orderBy call.
        if (!paginateOrderByType.equals(conditionObject.getString("value"))) {
            throw new IllegalArgumentException("The query of pagination OrderBy support only one type.");
        }

        FieldType fieldType = Validator.parseFieldType(field.getGenericType().toString());
        if (fieldType == FieldType.OBJECT_FIELD_TYPE_BYTE_ARRAY
                || fieldType == FieldType.OBJECT_FIELD_TYPE_TEXT
                || fieldType == FieldType.OBJECT_FIELD_TYPE_BOOLEAN) {
            throw new IllegalArgumentException("The query of pagination OrderBy field does not support ByteArray, Boolean, Text.");
        }
    }

    private void updateOrderByInfo(String fieldName, PredicateQueryType orderBy) {
        Field field = checkFieldValidity(fieldName);
        boolean needEncrypt = EntityMeta.isEncrypted(field);
        checkSupportForEncryptField(needEncrypt, orderBy.getCondition());

        verifyQueryConditionTypeShouldNotAppearInGroup(orderBy.getCondition());
        verifyQueryConditionTypeShouldNotNearByOrAnd(orderBy.getCondition());

        // Pagination records its position at call time, so every orderBy must come before it.
        if (isPaginate) {
            throw new IllegalArgumentException("The query condition of pagination must follow OrderBy.");
        }

        allOrderBys.add(fieldName);
        lastQueryType = orderBy;
        checkAllQueryTypeCount();
        // The last call wins here. Mixed directions are caught later, in verifyConditionOrderBy.
        paginateOrderByType = orderBy.getCondition();
        addOrderByCondition(fieldName, orderBy.getCondition());

        StringBuilder order = mFetchRequest.getOrder();
        // The first call opens " order by "; later calls append ",\"f\" desc ".
        if (isSorted) {
            order.append(',');
        } else {
            order.append(" order by ");
            isSorted = true;
        }
        order.append(jointQuotation(fieldName)).append(" ").append(orderBy.getCondition()).append(" ");
        mFetchRequest.setOrder(order);
    }

    private void updatePaginateInfo(T queryObject, PaginateQueryType paginateType) {
        if (queryObject == null) {
            throw new IllegalArgumentException("The object to be queried in pagination mode cannot be empty.");
        }

        // The object's string fields are validated before any state is set.
        queryObject.checkStringFieldValid(queryObject);
        if (paginateObject != null) {
            throw new IllegalArgumentException("Only one pagination query is supported.");
        }

        if (hasLimit) {
            throw new IllegalArgumentException("The query condition of pagination must be before Limit.");
        }

        // Refused inside a group and right after and/or.
        verifyQueryConditionTypeShouldNotAppearInGroup(paginateType.getCondition());
        verifyQueryConditionTypeShouldNotNearByOrAnd(paginateType.getCondition());

        lastQueryType = paginateType;
        checkAllQueryTypeCount();
        // Only the object and type are stored now. Conditions and SQL are built at generation time
        // from the object's sort-key values.
        this.paginateObject = queryObject;
        this.paginateType = paginateType;
        this.isPaginate = true;
    }

    /**
     * A clause that cannot follow a relation, such as endGroup, orderBy, limit or pagination, must
     * not come right after and()/or().
     */
    private void verifyQueryConditionTypeShouldNotNearByOrAnd(String conditionType) {
        if (lastQueryType == RelationType.OR || lastQueryType == RelationType.AND) {
            throw new IllegalArgumentException("near \"" + conditionType + "\": syntax error.");
        }
    }

    /**
     * Checks only the current open-group count. A clause is refused while any group is open.
     */
    private void verifyQueryConditionTypeShouldNotAppearInGroup(String conditionType) {
        if (beginGroupCount != 0) {
            throw new IllegalArgumentException("near \"" + conditionType + "\": syntax error.");
        }
    }

    /**
     * Holds the numeric result of an aggregate query.
     */
    static class AggregateQueryResult<E extends Number> {
        private E result;

        Number getNumberResult() {
            return result;
        }
    }

    /**
     * Query policy.
     */
    public enum CloudDBZoneQueryPolicy {
        /**
         * Query from local data only.
         */
        POLICY_QUERY_FROM_LOCAL_ONLY(1),

        /**
         * Query from cloud data only.
         */
        POLICY_QUERY_FROM_CLOUD_ONLY(2),

        /**
         * The default query strategy is used.
         */
        POLICY_QUERY_DEFAULT(3);

        /**
         * Source index for this policy. The three policies use 1, 2 and 3.
         */
        private final int sourceIndex;

        CloudDBZoneQueryPolicy(int index) {
            sourceIndex = index;
        }

        public int getIndex() {
            return sourceIndex;
        }

    }
}
