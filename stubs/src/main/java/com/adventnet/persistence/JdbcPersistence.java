/* Stand-in for the host framework's persistence bean: reads and writes data objects with SQL over the
   connections of RelationalAPI. An update persists a data object's pending rows in one transaction and
   writes each inserted row's generated values back into the same Row. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JdbcPersistence implements Persistence {
    static final JdbcPersistence INSTANCE = new JdbcPersistence();

    private final RelationalAPI api = RelationalAPI.getInstance();

    public static Persistence getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        String sql = query.toSQL(params, columns, true);
        WritableDataObject data = new WritableDataObject();
        try (Connection c = api.getConnection(); PreparedStatement ps = RelationalAPI.prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, Row> record = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.get(i);
                    if (column.isPlain()) {
                        record.computeIfAbsent(column.getTableName().toUpperCase(), t -> new Row(column.getTableName()))
                                .values.put(column.getColumnName().toUpperCase(), rs.getObject(i + 1));
                    }
                }
                List<Row> held = new ArrayList<>();
                for (Row row : record.values()) {
                    if (row.values.values().stream().anyMatch(Objects::nonNull)) {
                        row.state = Row.STORED;
                        held.add(data.hold(row));
                    }
                }
                data.relate(held);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " in " + sql, e);
        }
        return data;
    }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(criteria);
        for (String key : api.getPrimaryKey(table)) {
            query.addSortColumn(new SortColumn(table, key, true));
        }
        return get(query);
    }

    public DataObject add(DataObject data) throws DataAccessException {
        return update(data);
    }

    public DataObject update(DataObject data) throws DataAccessException {
        WritableDataObject writable = (WritableDataObject) data;
        try (Connection c = api.getConnection()) {
            c.setAutoCommit(false);
            for (Row row : writable.pending) {
                if (row.state == Row.NEW) {
                    insert(c, row);
                } else {
                    write(c, row);
                }
            }
            c.commit();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        for (Row row : writable.pending) {
            row.state = row.state == Row.DELETED ? Row.DELETED : Row.STORED;
        }
        writable.pending.clear();
        return data;
    }

    private void insert(Connection c, Row row) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.values.entrySet()) {
            if (e.getValue() != null) {
                columns.add(e.getKey());
                params.add(RelationalAPI.toColumnType(e.getValue(), row.table, e.getKey()));
            }
        }
        String sql = columns.isEmpty() ? "INSERT INTO " + row.table + " DEFAULT VALUES RETURNING *"
                : "INSERT INTO " + row.table + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ") RETURNING *";
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            rs.next();
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.values.put(meta.getColumnName(i).toUpperCase(), rs.getObject(i));
            }
        }
    }

    /** Updates the row's columns, or deletes it, by its primary key. */
    private void write(Connection c, Row row) throws SQLException {
        List<String> keys = api.getPrimaryKey(row.table);
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        if (row.state == Row.DELETED) {
            sql.append("DELETE FROM ").append(row.table);
        } else {
            for (Map.Entry<String, Object> e : row.values.entrySet()) {
                if (!keys.contains(e.getKey())) {
                    sql.append(sql.length() == 0 ? "UPDATE " + row.table + " SET " : ", ").append(e.getKey()).append(" = ?");
                    params.add(RelationalAPI.toColumnType(e.getValue(), row.table, e.getKey()));
                }
            }
            if (sql.length() == 0) {
                return;
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(keys.get(i)).append(" = ?");
            params.add(row.values.get(keys.get(i)));
        }
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql.toString(), params)) {
            ps.executeUpdate();
        }
    }

    private int execute(String sql, List<Object> params) throws DataAccessException {
        try (Connection c = api.getConnection(); PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " in " + sql, e);
        }
    }

    public int update(UpdateQueryImpl query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(query.toSQL(params), params);
    }

    public void delete(Criteria criteria) throws DataAccessException {
        if (criteria == null) {
            return;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(criteria.getTableName()).append(" WHERE ");
        criteria.appendTo(sql, params);
        execute(sql.toString(), params);
    }

    public int delete(DeleteQueryImpl query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(query.toSQL(params), params);
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** The only personality the module names, Schedule_Pers: a schedule with its calendar and period. */
    public DataObject getForPersonality(String personality, Criteria criteria) throws DataAccessException {
        // The personality argument is ignored: this stub always reads Schedule left-joined on
        // SCHEDULE_ID to Calendar and Periodic, whereas the framework's persistence looks up the
        // tables of whichever personality is named.
        SelectQuery query = new SelectQueryImpl(new Table("Schedule"));
        for (String table : new String[]{"Schedule", "Calendar", "Periodic"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
            if (!"Schedule".equals(table)) {
                query.addJoin(new Join("Schedule", table, new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            }
        }
        query.setCriteria(criteria);
        return get(query);
    }
}
