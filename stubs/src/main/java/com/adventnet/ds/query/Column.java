/* Stand-in for the host framework's column reference: a table column, "*" for all of its columns,
   or an aggregate (COUNT, SUM, MAX) over one. */
package com.adventnet.ds.query;

public class Column {
    final String table;
    final String name;
    final String function;

    public Column(String table, String name) {
        this(table, name, null);
    }

    private Column(String table, String name, String function) {
        this.table = table;
        this.name = name;
        this.function = function;
    }

    public static Column getColumn(String table, String name) {
        return new Column(table, name);
    }

    /** The module builds a DISTINCT_ON function column but never adds it to a query. */
    public static Column createFunction(String name, Object[] args) {
        return new Column(null, null, name);
    }

    public void setType(int type) {
    }

    public Column count() {
        return new Column(table, name, "COUNT");
    }

    public Column summation() {
        return new Column(table, name, "SUM");
    }

    public Column maximum() {
        return new Column(table, name, "MAX");
    }

    public String getTableName() {
        return table;
    }

    public String getColumnName() {
        return name;
    }

    public boolean isPlain() {
        return function == null;
    }

    /** The SQL text of the column; a count comes back as an INTEGER, as the framework's count does. */
    String sql() {
        String ref = table + "." + name;
        if (function == null) {
            return ref;
        }
        return "COUNT".equals(function) ? "CAST(COUNT(" + ref + ") AS INTEGER)" : function + "(" + ref + ")";
    }
}
