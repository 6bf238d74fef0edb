/* Stand-in for the host framework's GROUP BY column. */
package com.adventnet.ds.query;

public class GroupByColumn {
    final Column column;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
    }
}
