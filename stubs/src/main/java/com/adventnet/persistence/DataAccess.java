/* Stand-in for the host framework's static data access over the persistence bean. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;

import java.sql.SQLException;

public class DataAccess {
    public static DataObject add(DataObject data) throws DataAccessException {
        return JdbcPersistence.INSTANCE.add(data);
    }

    public static void delete(Criteria criteria) throws DataAccessException {
        JdbcPersistence.INSTANCE.delete(criteria);
    }

    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        return JdbcPersistence.INSTANCE.get(table, criteria);
    }

    /** Fills the row's empty key columns from their sequences. */
    public static void generateValues(Row row) throws DataAccessException {
        try {
            for (String key : RelationalAPI.getInstance().getPrimaryKey(row.table)) {
                if (row.values.get(key) == null) {
                    row.values.put(key, RelationalAPI.getInstance().nextValue(row.table, key));
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}
