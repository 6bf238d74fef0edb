/* Stand-in for the host framework's SELECT query type. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    void setGroupByClause(GroupByClause groupBy);

    void setRange(Range range);

    /**
     * The SQL text with ? for each value, appended to params. With keys, the primary-key columns of
     * every table that has selected columns are selected too, so rows can be told apart. The selected
     * columns, "*" expanded, are appended to selected.
     */
    String toSQL(List<Object> params, List<Column> selected, boolean keys);
}
