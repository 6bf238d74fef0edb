/* Stand-in for the host framework's persistence bean type. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

public interface Persistence {
    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(String table, Criteria criteria) throws DataAccessException;

    DataObject add(DataObject data) throws DataAccessException;

    DataObject update(DataObject data) throws DataAccessException;

    int update(UpdateQueryImpl query) throws DataAccessException;

    void delete(Criteria criteria) throws DataAccessException;

    int delete(DeleteQueryImpl query) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;

    DataObject getForPersonality(String personality, Criteria criteria) throws DataAccessException;
}
