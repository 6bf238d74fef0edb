/* Stand-in for the host framework's bean registry: the persistence and scheduler beans the module looks up. */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.JdbcPersistence;
import host.TaskScheduler;

public class BeanUtil {
    public static Object lookup(String name) throws Exception {
        switch (name) {
            case "Persistence":
            case "Persistence-NT":
                return JdbcPersistence.getInstance();
            case "Scheduler":
                return TaskScheduler.getInstance();
            default:
                throw new Exception("No bean named " + name);
        }
    }
}
