/* Stand-in for the host framework's result cursor of a query run on a caller's connection. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public Long getAsLong(int index) throws SQLException {
        return toLong(resultSet.getObject(index));
    }

    public Long getAsLong(String label) throws SQLException {
        return toLong(resultSet.getObject(label));
    }

    public String getAsString(int index) throws SQLException {
        return resultSet.getString(index);
    }

    public String getAsString(String label) throws SQLException {
        return resultSet.getString(label);
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }

    public void close() throws SQLException {
        statement.close();
    }
}
