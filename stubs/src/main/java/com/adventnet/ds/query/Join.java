/* Stand-in for the host framework's join of two tables, on column pairs or on a criteria. */
package com.adventnet.ds.query;

import java.util.List;
import java.util.Set;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final String base;
    final String ref;
    private final String[] baseColumns;
    private final String[] refColumns;
    private final Criteria on;
    private final int type;

    public Join(String base, String ref, String[] baseColumns, String[] refColumns, int type) {
        this.base = base;
        this.ref = ref;
        this.baseColumns = baseColumns;
        this.refColumns = refColumns;
        this.on = null;
        this.type = type;
    }

    public Join(Table base, Table ref, Criteria on, int type) {
        this.base = base.name;
        this.ref = ref.name;
        this.baseColumns = null;
        this.refColumns = null;
        this.on = on;
        this.type = type;
    }

    /** The ON condition, after which the caller may join whichever of the two tables is new. */
    void appendCondition(StringBuilder sql, List<Object> params) {
        if (on != null) {
            on.appendTo(sql, params);
            return;
        }
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i == 0 ? "" : " AND ").append(base).append('.').append(baseColumns[i])
                    .append(" = ").append(ref).append('.').append(refColumns[i]);
        }
    }

    /** Appends " INNER JOIN t ON ..." for the table of this join that the query does not hold yet. */
    void appendTo(StringBuilder sql, List<Object> params, Set<String> present) {
        String joined = present.contains(ref.toUpperCase()) ? base : ref;
        present.add(joined.toUpperCase());
        sql.append(type == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(joined).append(" ON ");
        appendCondition(sql, params);
    }
}
