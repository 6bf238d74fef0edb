/* Stand-in for the host framework's data object: rows grouped by table, with the changes to persist. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.util.Iterator;

public interface DataObject {
    boolean containsTable(String table) throws DataAccessException;

    Iterator getRows(String table) throws DataAccessException;

    Iterator getRows(String table, Criteria criteria) throws DataAccessException;

    /** The rows of the table that the query which filled this object joined to the given row. */
    Iterator getRows(String table, Row related) throws DataAccessException;

    Row getFirstRow(String table) throws DataAccessException;

    Row getRow(String table) throws DataAccessException;

    Row getRow(String table, Row related) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRows(String table, Criteria criteria) throws DataAccessException;

    boolean isEmpty();

    int size(String table) throws DataAccessException;

    void sortRows(String table, SortColumn[] sortColumns) throws DataAccessException;

    Object getFirstValue(String table, String column) throws DataAccessException;
}
