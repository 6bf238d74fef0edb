/* Stand-in for the host framework's table reference of a query. */
package com.adventnet.ds.query;

public class Table {
    final String name;

    public Table(String name) {
        this.name = name;
    }

    /** The module's aliases always equal the table name, so the alias is not kept. */
    public Table(String name, String alias) {
        this(name);
    }
}
