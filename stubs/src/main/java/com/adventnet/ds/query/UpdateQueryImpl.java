/* Stand-in for the host framework's bulk UPDATE query. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl {
    private final String table;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String table) {
        this.table = table;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String column, Object value) {
        values.put(column, value);
    }

    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sql.append(i++ == 0 ? "" : ", ").append(e.getKey()).append(" = ?");
            params.add(RelationalAPI.toColumnType(e.getValue(), table, e.getKey()));
        }
        if (criteria != null) {
            sql.append(" WHERE ");
            criteria.appendTo(sql, params);
        }
        return sql.toString();
    }
}
