/* Stand-in for the host framework's exception for a query that cannot be turned into SQL. */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message) {
        super(message);
    }
}
