/* Stand-in for the host framework's relational API over the machine's PostgreSQL. The JDBC URL, user
   and password come from the settings ciem.db.url, ciem.db.user and ciem.db.password. On first use it
   creates the database when missing and applies conf/ciem/schema.sql and stubs/framework.sql (under
   server.dir) when their tables are missing. Connections are pooled: closing one hands it back. */
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    /** The SQL text last given out by getSelectSQL on this thread, with its parameter values. */
    private static final ThreadLocal<Object[]> LAST_SELECT = new ThreadLocal<>();

    private final Deque<Connection> idle = new ArrayDeque<>();
    private final Map<String, Map<String, String>> columnTypes = new ConcurrentHashMap<>();
    private final Map<String, List<String>> primaryKeys = new ConcurrentHashMap<>();
    private volatile boolean ready;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    private static String url() {
        return System.getProperty("ciem.db.url", "jdbc:postgresql://127.0.0.1:5432/ciem");
    }

    private static Connection open(String url) throws SQLException {
        return DriverManager.getConnection(url, System.getProperty("ciem.db.user", "postgres"), System.getProperty("ciem.db.password", ""));
    }

    private synchronized void init() throws SQLException {
        if (ready) {
            return;
        }
        Connection connection;
        try {
            connection = open(url());
        } catch (SQLException e) {
            if (!"3D000".equals(e.getSQLState())) {
                throw e;
            }
            String url = url();
            int slash = url.lastIndexOf('/');
            try (Connection admin = open(url.substring(0, slash + 1) + "postgres"); Statement st = admin.createStatement()) {
                st.execute("CREATE DATABASE " + url.substring(slash + 1).split("\\?")[0]);
            }
            connection = open(url);
        }
        try (Connection c = connection) {
            applyWhenMissing(c, "ciem_cloud_accounts", "conf/ciem/schema.sql");
            applyWhenMissing(c, "schedule", "stubs/framework.sql");
        }
        ready = true;
    }

    private static void applyWhenMissing(Connection c, String table, String file) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT to_regclass(?)")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                if (rs.getObject(1) != null) {
                    return;
                }
            }
            try (Statement st = c.createStatement()) {
                st.execute(new String(Files.readAllBytes(Paths.get(System.getProperty("server.dir", "."), file)), "UTF-8"));
            }
        } catch (java.io.IOException e) {
            throw new SQLException("Cannot read " + file, e);
        }
    }

    public Connection getConnection() throws SQLException {
        init();
        Connection pooled;
        synchronized (idle) {
            pooled = idle.poll();
        }
        final Connection real = pooled != null && pooled.isValid(2) ? pooled : open(url());
        final AtomicBoolean closed = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "close":
                    if (!closed.getAndSet(true)) {
                        if (!real.getAutoCommit()) {
                            real.rollback();
                            real.setAutoCommit(true);
                        }
                        synchronized (idle) {
                            idle.push(real);
                        }
                    }
                    return null;
                case "isClosed":
                    return closed.get();
                default:
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        });
    }

    private Map<String, String> types(String table) {
        return columnTypes.computeIfAbsent(table.toUpperCase(), t -> {
            Map<String, String> types = new LinkedHashMap<>();
            try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                    "SELECT column_name, data_type FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position")) {
                ps.setString(1, t.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        types.put(rs.getString(1).toUpperCase(), rs.getString(2));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return types;
        });
    }

    /** The table's column names, upper case, in table order (the order of 1-based Row indexes). */
    public List<String> getColumns(String table) {
        return new ArrayList<>(types(table).keySet());
    }

    public List<String> getPrimaryKey(String table) {
        return primaryKeys.computeIfAbsent(table.toUpperCase(), t -> {
            List<String> keys = new ArrayList<>();
            try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                    "SELECT a.attname FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = ANY(i.indkey) WHERE i.indrelid = to_regclass(?) AND i.indisprimary")) {
                ps.setString(1, t.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        keys.add(rs.getString(1).toUpperCase());
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return keys;
        });
    }

    /** The next value of the column's identity sequence, or null when it has none. */
    public Long nextValue(String table, String column) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement("SELECT nextval(pg_get_serial_sequence(?, ?))")) {
            ps.setString(1, table.toLowerCase());
            ps.setString(2, column.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return (Long) rs.getObject(1);
            }
        }
    }

    /** Converts a value to the Java type of the column, as the framework does before it binds it. */
    public static Object toColumnType(Object value, String table, String column) {
        String type = value == null || table == null ? null : INSTANCE.types(table).get(column.toUpperCase());
        if (type == null) {
            return value;
        }
        switch (type) {
            case "bigint":
                return value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "integer":
                return value instanceof Number ? (Object) ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
            case "timestamp without time zone":
                if (value instanceof java.util.Date) {
                    return new Timestamp(((java.util.Date) value).getTime());
                }
                return value instanceof Number ? new Timestamp(((Number) value).longValue()) : Timestamp.valueOf(value.toString().trim());
            default:
                return value.toString();
        }
    }

    public static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    public DataSet executeQuery(SelectQuery query, Connection c) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement ps = prepare(c, query.toSQL(params, new ArrayList<Column>(), false), params);
        return new DataSet(ps, ps.executeQuery());
    }

    /** Runs SQL text; text that begins with this thread's last getSelectSQL text gets its values bound. */
    @SuppressWarnings("unchecked")
    public DataSet executeQuery(String sql, Connection c) throws SQLException {
        Object[] last = LAST_SELECT.get();
        LAST_SELECT.remove();
        List<Object> params = last != null && sql.startsWith((String) last[0]) ? (List<Object>) last[1] : new ArrayList<>();
        PreparedStatement ps = prepare(c, sql, params);
        return new DataSet(ps, ps.executeQuery());
    }

    public String getSelectSQL(SelectQuery query) throws QueryConstructionException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params, new ArrayList<Column>(), false);
        LAST_SELECT.set(new Object[]{sql, params});
        return sql;
    }
}
