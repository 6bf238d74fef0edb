/* Stand-in for the host framework's query constants: the comparator codes the module passes to Criteria. */
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int LESS_THAN = 7;
    int IN = 8;
    /** Matches a text column that ends with the value, as a stored URL ends with its conf path. */
    int ENDS_WITH = 11;
}
