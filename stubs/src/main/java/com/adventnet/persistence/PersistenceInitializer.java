/* Stand-in for the host framework's persistence settings: the database is PostgreSQL. */
package com.adventnet.persistence;

public class PersistenceInitializer {
    public static String getConfigurationValue(String key) {
        return "DBName".equals(key) ? "PGSQL" : null;
    }
}
