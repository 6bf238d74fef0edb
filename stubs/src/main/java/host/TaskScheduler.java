/* Stand-in for the host product's scheduler bean: schedules live in the framework tables (Schedule,
   Calendar, TaskEngine_Task, Task_Input, Scheduled_Task), and each task instance runs on a background
   thread at its calendar time (Daily, at TIME_OF_DAY hours, local time). An instance whose
   Task_Input.ADMIN_STATUS is 4 (paused) is skipped. */
package host;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskScheduler implements Scheduler {
    private static final Logger LOGGER = Logger.getLogger(TaskScheduler.class.getName());
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "ciem-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The map holds INSTANCE_ID to its pending run, and plan cancels the old entry first, so
     * re-planning never leaves two runs queued for one instance.
     */
    private final Map<Long, ScheduledFuture<?>> planned = new ConcurrentHashMap<>();
    private volatile Clock clock = Clock.systemDefaultZone();

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    private static Row first(String table, String column, Object value) throws Exception {
        return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstRow(table);
    }

    /** Plans every stored task instance, as the host does when it starts. */
    public void start() throws Exception {
        Iterator rows = DataAccess.get("Task_Input", null).getRows("Task_Input");
        while (rows.hasNext()) {
            plan((Long) ((Row) rows.next()).get("INSTANCE_ID"));
        }
    }

    /** The time the scheduler goes by; the plans are made again against it. */
    public void setClock(Clock clock) throws Exception {
        this.clock = clock;
        start();
    }

    public void scheduleTask(String scheduleName, String taskName, DataObject taskInput) throws Exception {
        Row input = taskInput.getFirstRow("Task_Input");
        input.set("SCHEDULE_ID", first("Schedule", "SCHEDULE_NAME", scheduleName).get("SCHEDULE_ID"));
        input.set("TASK_ID", first("TaskEngine_Task", "TASK_NAME", taskName).get("TASK_ID"));
        Row scheduled = new Row("Scheduled_Task");
        for (String column : new String[]{"INSTANCE_ID", "SCHEDULE_ID", "TASK_ID"}) {
            scheduled.set(column, input.get(column));
        }
        taskInput.addRow(scheduled);
        DataAccess.add(taskInput);
        plan((Long) input.get("INSTANCE_ID"));
    }

    /** The host's task audit is not kept. */
    public void setScheduledTaskAuditStatus(String scheduleName, String taskName, boolean audit) {
    }

    public void updateSchedule(DataObject schedule) throws Exception {
        start();
    }

    public void removeSchedule(long scheduleId) throws Exception {
        Iterator rows = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0)).getRows("Task_Input");
        while (rows.hasNext()) {
            ScheduledFuture<?> next = planned.remove((Long) ((Row) rows.next()).get("INSTANCE_ID"));
            if (next != null) {
                next.cancel(false);
            }
        }
        DataAccess.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0));
    }

    private void plan(Long instanceId) throws Exception {
        Row input = first("Task_Input", "INSTANCE_ID", instanceId);
        Row calendar = input == null ? null : first("Calendar", "SCHEDULE_ID", input.get("SCHEDULE_ID"));
        ScheduledFuture<?> previous = planned.remove(instanceId);
        if (previous != null) {
            previous.cancel(false);
        }
        if (calendar == null || !"Daily".equals(calendar.get("REPEAT_FREQUENCY"))) {
            return;
        }
        LocalDateTime now = LocalDateTime.now(clock);
        // With TIME_OF_DAY 9, a clock at 08:30 waits 30 minutes; at exactly 09:00, today's slot is
        // not after now, so the run moves to tomorrow at 09:00.
        LocalDateTime next = now.toLocalDate().atTime((Integer) calendar.get("TIME_OF_DAY"), 0);
        if (!next.isAfter(now)) {
            next = next.plusDays(1);
        }
        planned.put(instanceId, executor.schedule(() -> run(instanceId), Duration.between(now, next).toMillis(), TimeUnit.MILLISECONDS));
    }

    private void run(Long instanceId) {
        try {
            Row input = first("Task_Input", "INSTANCE_ID", instanceId);
            if (input == null) {
                return;
            }
            if (input.getInt("ADMIN_STATUS") != 4) {
                String className = (String) first("TaskEngine_Task", "TASK_ID", input.get("TASK_ID")).get("CLASS_NAME");
                Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
                task.executeTask(new TaskContext(instanceId, (Long) input.get("SCHEDULE_ID")));
            }
            // The instance is planned again after each run, paused or not, so a paused instance
            // keeps its daily slot; an exception before this line ends its runs until start,
            // setClock or updateSchedule plans it again.
            plan(instanceId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Task instance " + instanceId + " failed", e);
        }
    }
}
