/* Stand-in for the host scheduler bean type. */
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public interface Scheduler {
    void scheduleTask(String scheduleName, String taskName, DataObject taskInput) throws Exception;

    void setScheduledTaskAuditStatus(String scheduleName, String taskName, boolean audit) throws Exception;

    void updateSchedule(DataObject schedule) throws Exception;

    void removeSchedule(long scheduleId) throws Exception;
}
