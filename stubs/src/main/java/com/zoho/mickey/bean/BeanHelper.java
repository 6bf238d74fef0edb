/* Stand-in for the host framework's bean helper: the persistence bean. */
package com.zoho.mickey.bean;

import com.adventnet.persistence.JdbcPersistence;
import com.adventnet.persistence.Persistence;

public class BeanHelper {
    public static Persistence getPersistenceBean() {
        return JdbcPersistence.getInstance();
    }
}
