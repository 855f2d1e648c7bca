package com.dorbefen.locationmanager.data;

import java.util.Map;

import org.json.JSONObject;

/**
 * Query parameters for reading persisted locations.
 * <p>
 * Parses query parameters from either a JSONObject or a Map.
 * </p><p>
 * The {@code limit}/{@code offset} fields are plain {@code int}s clamped to &ge; 0 and are
 * used to build the SQL limit clause. A value of 0 means "not set".
 * </p>
 */
public class LocationQuery {

    /**
     * Any int other than ORDER_ASC or ORDER_DESC is collapsed to ORDER_NONE by setOrder, so 5
     * becomes 0.
     */
    public static final int ORDER_NONE = 0;
    public static final int ORDER_ASC = 1;
    public static final int ORDER_DESC = -1;

    public static final String FIELD_LIMIT = "limit";
    public static final String FIELD_OFFSET = "offset";
    public static final String FIELD_PAGE = "page";
    public static final String FIELD_ORDER = "order";

    public int limit;
    public int offset;
    public int order = ORDER_NONE;

    public LocationQuery() {}

    /** Creates a new, empty query. */
    public static LocationQuery create() {
        return new LocationQuery();
    }

    /**
     * Parses a query from a JSONObject. Unknown fields are ignored.
     * A null {@code options} yields an empty query.
     */
    public static LocationQuery fromJson(JSONObject options) {
        LocationQuery query = new LocationQuery();
        if (options == null) {
            return query;
        }

        // Limit is set before offset or page because setPage derives the offset from the limit.
        // optInt also accepts numeric strings, and a missing key gives 0, meaning no limit.
        query.setLimit(options.optInt(FIELD_LIMIT, 0));
        if (options.has(FIELD_ORDER)) {
            query.setOrder(orderFromValue(options.opt(FIELD_ORDER)));
        }

        // An explicit offset wins, and page is read only when offset is absent.
        if (options.has(FIELD_OFFSET)) {
            query.setOffset(options.optInt(FIELD_OFFSET, 0));
        } else if (options.has(FIELD_PAGE)) {
            query.setPage(options.optInt(FIELD_PAGE, 0));
        }

        return query;
    }

    /**
     * Parses a query from a Map. Unknown fields are ignored.
     * A null {@code options} yields an empty query.
     */
    public static LocationQuery fromMap(Map options) {
        LocationQuery query = new LocationQuery();
        if (options == null) {
            return query;
        }

        // Same order as fromJson: the limit comes first so a page below can be turned into an
        // offset.
        if (options.containsKey(FIELD_LIMIT)) {
            query.setLimit(toInt(options.get(FIELD_LIMIT)));
        }
        if (options.containsKey(FIELD_ORDER)) {
            query.setOrder(orderFromValue(options.get(FIELD_ORDER)));
        }

        if (options.containsKey(FIELD_OFFSET)) {
            query.setOffset(toInt(options.get(FIELD_OFFSET)));
        } else if (options.containsKey(FIELD_PAGE)) {
            query.setPage(toInt(options.get(FIELD_PAGE)));
        }

        return query;
    }

    /**
     * Negative numbers and {@code "DESC"} (any case) map to {@link #ORDER_DESC}, other numbers and
     * strings to {@link #ORDER_ASC}, anything else to {@link #ORDER_NONE}.
     */
    public static int orderFromValue(Object value) {
        if (value instanceof Number) {
            // Any non-negative number, including 0, means ascending. Only a negative value means
            // descending.
            return ((Number) value).intValue() < 0 ? ORDER_DESC : ORDER_ASC;
        } else if (value instanceof String) {
            String keyword = (String) value;
            // Any other string, such as "asc" or "foo", means ascending.
            return "DESC".equalsIgnoreCase(keyword) ? ORDER_DESC : ORDER_ASC;
        }
        // Null and non-number, non-string values such as Boolean give no order.
        return ORDER_NONE;
    }

    /**
     * Coerces a Map value to int. Returns 0 for null or non-numeric input.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            // Fractions truncate toward zero, so 3.9 becomes 3.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                // Surrounding whitespace is accepted, so " 12 " gives 12. "1.5" fails to parse and
                // gives 0.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public int getLimit() { return limit; }
    public int getOffset() { return offset; }
    public int getOrder() { return order; }

    public LocationQuery setLimit(int limit) { this.limit = Math.max(limit, 0); return this; }
    public LocationQuery setOffset(int offset) { this.offset = Math.max(offset, 0); return this; }
    public LocationQuery setPage(int page) {
        // Offset is page times limit, so page 2 with limit 10 skips 20 rows. Page 0, or no limit
        // set yet, leaves the offset unchanged.
        if (page > 0 && limit > 0) {
            offset = page * limit;
        }
        return this;
    }
    public LocationQuery setOrder(int order) {
        this.order = (order == ORDER_ASC || order == ORDER_DESC) ? order : ORDER_NONE;
        return this;
    }

    /**
     * The SQL {@code ORDER BY} direction, or {@code defaultDir} when no order was requested.
     */
    public String getOrderDirection(String defaultDir) {
        if (order == ORDER_ASC) return "ASC";
        if (order == ORDER_DESC) return "DESC";
        return defaultDir;
    }

    /**
     * The SQL pagination string: "offset,count" (count is -1 when no limit is set),
     * a bare "count", or null for no pagination.
     */
    public String getLimitClause() {
        final boolean hasLimit = limit > 0;
        final boolean hasOffset = offset > 0;

        // With neither limit nor offset set there is no pagination at all.
        if (!hasLimit && !hasOffset) {
            return null;
        }
        if (hasOffset) {
            // Offset 20 with limit 10 gives "20,10". Offset 20 with no limit gives "20,-1", where
            // -1 stands for no row cap.
            return String.valueOf(offset) + "," + (hasLimit ? limit : -1);
        }
        // Limit 10 alone gives "10".
        return String.valueOf(limit);
    }

    @Override
    public String toString() {
        return "[LocationQuery limit=" + limit + " offset=" + offset + " order=" + order + "]";
    }
}
