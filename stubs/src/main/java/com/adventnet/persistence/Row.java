/* Stand-in for the host framework's row: a table name and its column values, addressed by name (any
   case) or by 1-based index in table order. A new row's key is generated when it is first read. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    static final int NEW = 0;
    static final int STORED = 1;
    static final int MODIFIED = 2;
    static final int DELETED = 3;

    final String table;
    final Map<String, Object> values = new LinkedHashMap<>();
    int state = NEW;

    public Row(String table) {
        this.table = table;
    }

    public String getTableName() {
        return table;
    }

    public Object get(String column) {
        String key = column.toUpperCase();
        Object value = values.get(key);
        if (value == null && state == NEW && RelationalAPI.getInstance().getPrimaryKey(table).contains(key)) {
            try {
                DataAccess.generateValues(this);
            } catch (DataAccessException e) {
                throw new IllegalStateException(e);
            }
            value = values.get(key);
        }
        return value;
    }

    public Object get(int index) {
        return get(RelationalAPI.getInstance().getColumns(table).get(index - 1));
    }

    public void set(String column, Object value) {
        values.put(column.toUpperCase(), value);
    }

    public void set(int index, Object value) {
        set(RelationalAPI.getInstance().getColumns(table).get(index - 1), value);
    }

    public int getInt(String column) {
        return ((Number) get(column)).intValue();
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return table + values;
    }
}
