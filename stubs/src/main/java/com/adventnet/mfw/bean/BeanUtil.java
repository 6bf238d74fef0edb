/* Stand-in for the host framework's bean registry: the persistence beans the module looks up. */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.JdbcPersistence;

public class BeanUtil {
    public static Object lookup(String name) throws Exception {
        switch (name) {
            case "Persistence":
            case "Persistence-NT":
                return JdbcPersistence.getInstance();
            default:
                throw new Exception("No bean named " + name);
        }
    }
}
