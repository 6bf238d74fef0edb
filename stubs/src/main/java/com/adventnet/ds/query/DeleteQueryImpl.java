/* Stand-in for the host framework's DELETE query: removes the base table's rows that the joins and
   criteria reach. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl {
    private final Table base;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(Table base) {
        this.base = base;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(base.name);
        StringBuilder where = new StringBuilder();
        for (Join join : joins) {
            String other = join.base.equalsIgnoreCase(base.name) ? join.ref : join.base;
            sql.append(where.length() == 0 ? " USING " : ", ").append(other);
            where.append(where.length() == 0 ? "" : " AND ");
            join.appendCondition(where, params);
        }
        if (criteria != null) {
            where.append(where.length() == 0 ? "" : " AND ");
            criteria.appendTo(where, params);
        }
        return where.length() == 0 ? sql.toString() : sql.append(" WHERE ").append(where).toString();
    }
}
