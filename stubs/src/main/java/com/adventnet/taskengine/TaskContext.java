/* Stand-in for the host scheduler's context of one task run: its Task_Input instance and schedule. */
package com.adventnet.taskengine;

public class TaskContext {
    private final Long instanceId;
    private final Long scheduleId;

    public TaskContext(Long instanceId, Long scheduleId) {
        this.instanceId = instanceId;
        this.scheduleId = scheduleId;
    }

    public Long getID() {
        return instanceId;
    }

    public Long getScheduleID() {
        return scheduleId;
    }
}
