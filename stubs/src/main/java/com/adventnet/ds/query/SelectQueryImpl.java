/* Stand-in for the host framework's SELECT query, rendered as PostgreSQL text. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectQueryImpl implements SelectQuery {
    private final Table base;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sorts = new ArrayList<>();
    private Criteria criteria;
    private GroupByClause groupBy;
    private Range range;

    public SelectQueryImpl(Table base) {
        this.base = base;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sorts.add(sortColumn);
    }

    public void addSortColumns(List<SortColumn> sortColumns) {
        sorts.addAll(sortColumns);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setGroupByClause(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public String toSQL(List<Object> params, List<Column> selected, boolean keys) {
        RelationalAPI api = RelationalAPI.getInstance();
        for (Column c : columns) {
            if (c.isPlain() && "*".equals(c.name)) {
                for (String name : api.getColumns(c.table)) {
                    selected.add(new Column(c.table, name));
                }
            } else {
                selected.add(c);
            }
        }
        if (keys) {
            Set<String> tables = new LinkedHashSet<>();
            for (Column c : selected) {
                if (c.isPlain()) {
                    tables.add(c.table);
                }
            }
            for (String table : tables) {
                for (String key : api.getPrimaryKey(table)) {
                    boolean present = selected.stream().anyMatch(c -> c.isPlain() && c.table.equalsIgnoreCase(table) && c.name.equalsIgnoreCase(key));
                    if (!present) {
                        selected.add(new Column(table, key));
                    }
                }
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < selected.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(selected.get(i).sql());
        }
        sql.append(" FROM ").append(base.name);
        Set<String> present = new LinkedHashSet<>();
        present.add(base.name.toUpperCase());
        for (Join join : joins) {
            join.appendTo(sql, params, present);
        }
        if (criteria != null) {
            sql.append(" WHERE ");
            criteria.appendTo(sql, params);
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < groupBy.columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(groupBy.columns.get(i).column.sql());
            }
        }
        for (int i = 0; i < sorts.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sorts.get(i).sql());
        }
        if (range != null) {
            sql.append(" LIMIT ").append(range.count).append(" OFFSET ").append(Math.max(range.start - 1, 0));
        }
        return sql.toString();
    }
}
