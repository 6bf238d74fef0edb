/* Stand-in for the host framework's sort column of a query or of a data object's rows. */
package com.adventnet.ds.query;

public class SortColumn {
    final Column column;
    final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(Column column, boolean ascending, boolean nullsFirst, Object unused) {
        this(column, ascending);
    }

    public SortColumn(String table, String column, boolean ascending) {
        this(new Column(table, column), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    String sql() {
        return column.sql() + (ascending ? " ASC" : " DESC");
    }
}
