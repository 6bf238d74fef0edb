/* Stand-in for the host framework's GROUP BY clause. */
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause {
    final List<GroupByColumn> columns;

    public GroupByClause(List<GroupByColumn> columns) {
        this.columns = columns;
    }
}
