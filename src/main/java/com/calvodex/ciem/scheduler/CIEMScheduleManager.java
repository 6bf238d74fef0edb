/*
 * Creates, changes and removes task-engine schedules for cloud accounts and records each account's
 * sync state. addDailySchedule stores a task, a schedule and a Daily calendar, schedules the task
 * and returns the new schedule and instance IDs. mapScheduleTaskWithUser writes such IDs, with
 * user, account and type, into CIEM_SCHEDULE_USER_MAP, the table that getScheduleName,
 * getScheduleCreatedAccountId and getAdminStatus read back. updatePeriodicSchedule and
 * deletePeriodicSchedule find a schedule by name and change it or remove it in both the database
 * and the Scheduler. The two sync-status setters write SYNC_STATUS and SYNC_TIME on
 * CIEM_CLOUD_ACCOUNTS, and every member is static, with the logger as the only field.
 */
package com.calvodex.ciem.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.pmp.PMPCIEMConnector;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CIEMScheduleManager {

    /**
     * Class-wide logger used by addDailySchedule, the sync-status setters and
     * getScheduleCreatedAccountId's neighbours; the other methods fetch a logger by name at the
     * point of failure.
     */
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(CIEMScheduleManager.class.getName());

    /**
     * Creates a task, a schedule and a Daily calendar at the given time, then schedules the task.
     * Returns the new scheduleId and instanceId. accountName and authId are used only to audit a
     * failure.
     */
    public static JSONObject addDailySchedule(String taskName, String scheduleName, int time, String className,String accountName,Long authId) throws Exception {
        
        try {
            Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
            DataObject data = pers.constructDataObject();

            Row taskengineRow = new Row("TaskEngine_Task");
            taskengineRow.set(2, taskName);
            taskengineRow.set(3, className);

            Row scheduleRow = new Row("Schedule");
            scheduleRow.set(2, scheduleName);

            Row calendarRow = new Row("Calendar");
            // Copies the schedule row's first-column value into the calendar row, tying the two
            // rows together before all three rows go into the database in one add call.
            calendarRow.set(1, scheduleRow.get(1));
            calendarRow.set(2, "Daily");
            calendarRow.set(3, time);
            calendarRow.set(4, "Hours");

            data.addRow(taskengineRow);
            data.addRow(scheduleRow);
            data.addRow(calendarRow);
            // SCHEDULE_ID is read from scheduleRow only after this add, so the value returned to
            // the caller is the one stored with the schedule.
            pers.add(data);
            Scheduler sch = (Scheduler) BeanUtil.lookup("Scheduler");

            DataObject taskInputDO = pers.constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputDO.addRow(taskInputRow);

            // Values are generated for the Task_Input row here, before scheduling, so that its
            // first column can later be read as the instanceId that is returned and used for the
            // display-name and user mappings.
            DataAccess.generateValues(taskInputRow);

            sch.scheduleTask(scheduleName, taskName, taskInputDO);
            sch.setScheduledTaskAuditStatus(scheduleName, taskName, true);
            JSONObject jobj = new JSONObject();
            Long instanceId = (Long) taskInputRow.get(1);
            Long schedule_id=(Long) scheduleRow.get("SCHEDULE_ID");
            jobj.put("scheduleId", schedule_id);
            jobj.put("instanceId", instanceId);
            // Sets TRANSACTION_TIME to -1 and SKIP_MISSED_SCHEDULE to true on every Scheduled_Task
            // row whose SCHEDULE_ID matches the new schedule, writing through CIEMLookupUtil's
            // persistence rather than the local pers.
            UpdateQueryImpl query = new UpdateQueryImpl("Scheduled_Task");
            query.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), schedule_id, QueryConstants.EQUAL));
            query.setUpdateColumn("TRANSACTION_TIME",-1);
            query.setUpdateColumn("SKIP_MISSED_SCHEDULE",true);
            CIEMLookupUtil.getPersistence().update(query);
            
            String msg = "java.ciem.usercreatedschedules";
            
            // The display name is stored as the message key in msg, not as translated text; the
            // numeric and boolean arguments and the fixed user ID 1L on the next call are passed
            // as they stand.
            PMPCIEMConnector.pmpciemaccess.addScheduleDisplayName(instanceId, msg, 220, true);
            PMPCIEMConnector.pmpciemaccess.addScheduleUserMapping(instanceId, 1L, scheduleName);
            
            return jobj;
            
        } catch (Exception exp) {
                  
	      // Any failure in the steps above is audited as a failed ScheduleCreated action and
	      // logged at INFO without the exception. It is then rethrown wrapped in a new Exception
	      // whose cause is the original.
	      CIEMAudit.getInstance().addCIEMAudit(accountName,authId,CIEMAuditConstant.AuditActions.ScheduleCreated,I18N.getMsg("ciem.AuditActions.schedule.failed", new Object[0]));
              logger.log(Level.INFO, "Exception occured while adding daily schedule");
            throw new Exception(exp);
        }
    }

    /**
     * Rewrites the Periodic row of the schedule named scheduleName. A zero minute count keeps the
     * period in hours, for example hour 2 and min 0 gives 2 Hours. Otherwise the period is
     * converted to minutes, for example hour 1 and min 30 gives 1*60+30 = 90 Minutes. Both
     * arguments are unboxed, so a null fails inside the try. The method returns true on success,
     * and on any exception it logs at SEVERE and returns false.
     */
    public static boolean updatePeriodicSchedule(Integer hour, Integer min, String scheduleName) {
        try {
            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
            DataObject scheduleDO = per.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
            Row scheduleRow = scheduleDO.getRow("Schedule", (Row) null);
            Row periodicRow = new Row("Periodic");
            // The new Periodic row carries the schedule's first-column value, so it matches that
            // schedule's existing Periodic entry when updateRow applies it to scheduleDO.
            periodicRow.set(1, scheduleRow.get(1));
            if (min == 0) {
                periodicRow.set(4, (long) hour);
                periodicRow.set(5, "Hours");
            } else {
                periodicRow.set(4, (long) (hour * 60 + min));
                periodicRow.set(5, "Minutes");
            }

            // The changed DO is first written to the database and then passed to
            // Scheduler.updateSchedule.
            scheduleDO.updateRow(periodicRow);
            per.update(scheduleDO);

            Scheduler sch = (Scheduler) BeanUtil.lookup("Scheduler");
            sch.updateSchedule(scheduleDO);

        } catch (DataAccessException exp) {
            Logger.getLogger("CIEMScheduleManager").log(Level.SEVERE, null, exp);
            return false;
        } catch (Exception exp) {
            Logger.getLogger("CIEMScheduleManager").log(Level.SEVERE, null, exp);
            return false;
        }

        return true;
    }

    /**
     * Looks the schedule up by name for its SCHEDULE_ID, deletes the TaskEngine_Task rows whose
     * TASK_NAME equals the same scheduleName, then removes the schedule from the Scheduler.
     * getAccountName runs before either removal, so an account lookup failure returns false with
     * nothing deleted.
     */
    public static boolean deletePeriodicSchedule(Long cloudAccountUid, String scheduleName) {
         String accountName=null;
         
        try {
            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
            DataObject data = per.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
            Row scheduleRow = data.getRow("Schedule", (Row) null);
            // Unboxing into a primitive long means a missing SCHEDULE_ID fails here and the method
            // returns false.
            long scheduleID =(Long) scheduleRow.get("SCHEDULE_ID");
            
            accountName= getAccountName(cloudAccountUid);
            
            DataAccess.delete(new Criteria(new Column("TaskEngine_Task", "TASK_NAME"),scheduleName, QueryConstants.EQUAL));
            Scheduler sch = (Scheduler) BeanUtil.lookup("Scheduler");
            sch.removeSchedule(scheduleID);
            
        } catch (Exception exp) {
            // The normal failure path logs at SEVERE and returns false; only an exception thrown
            // while logging escapes, wrapped in a RuntimeException.
            try {
                Logger.getLogger(CIEMScheduleManager.class.getName()).log(Level.SEVERE, null, exp);
                return false;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

        }

        return true;
    }
    
    /**
     * Inserts one CIEM_SCHEDULE_USER_MAP row from the six arguments through a fresh
     * WritableDataObject. Any exception is logged at FINE without its details and swallowed, so
     * callers get no signal that the mapping was not written.
     */
    public static void mapScheduleTaskWithUser(Long cloudAccountUid, Long userId, String scheduleName, long scheduleId, long instanceId, String type) {
        try{
            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
            DataObject userVsTaskObj = new WritableDataObject();
            Row row = new Row("CIEM_SCHEDULE_USER_MAP");
            row.set("USER_ID", userId);
            row.set("CLOUD_ACCOUNTS_UID", cloudAccountUid);
            row.set("SCHEDULE_NAME", scheduleName);
            row.set("SCHEDULE_ID", scheduleId);
            row.set("INSTANCE_ID", instanceId);
            row.set("TYPE", type);
            userVsTaskObj.addRow(row);
            per.update(userVsTaskObj);
        }
        catch(Exception e){
            Logger.getLogger(CIEMScheduleManager.class.getName()).log(Level.FINE, "Exception occured when mapping schedule to user in CIEM_SCHEDULE_USER_MAP");
        }
    }
    
   
    
    
    
    /**
     * Returns the SCHEDULE_NAME of the first mapping row for the given cloud-account UID, or null
     * when the account has no mapping; lookup exceptions propagate.
     */
    public static String getScheduleName(Long uid ) throws Exception {
        String result = null;
        Criteria cri= new  Criteria(Column.getColumn("CIEM_SCHEDULE_USER_MAP", "CLOUD_ACCOUNTS_UID"),uid,QueryConstants.EQUAL);
        DataObject dobj =   CIEMLookupUtil.getObjects("CIEM_SCHEDULE_USER_MAP", cri);
        
        if(dobj.containsTable("CIEM_SCHEDULE_USER_MAP")){
            Row row = dobj.getFirstRow("CIEM_SCHEDULE_USER_MAP");
            result =  (String) row.get("SCHEDULE_NAME");
       }
        return result;
        
    }   
    
      /**
       * Reads ACCOUNT_NAME from the CIEM_CLOUD_ACCOUNTS row with this UID; any exception from the
       * lookup propagates to the caller.
       */
      public static String getAccountName(Long uid ) throws Exception{
          Criteria cri = new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"),uid,QueryConstants.EQUAL);
          DataObject dobj =   CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", cri);
          Row row =   dobj.getRow("CIEM_CLOUD_ACCOUNTS");
          return (String) row.get("ACCOUNT_NAME");          
    }
      
   
    
    
    /**
     * Resolves the account through the instance's mapping row (0 when there is none) and then
     * stores a status on it. "running" and "paused" are stored as given, and "completed" also
     * stamps SYNC_TIME with the current time. "resumed" is stored as "completed" but leaves
     * SYNC_TIME unchanged. Any other value leaves the row's values unchanged but still writes the
     * row back. A null status throws inside the try and is only logged.
     */
    public static void setSyncStatus(Long instanceId, String status) {
        try {
            Long cloudAccountId = getScheduleCreatedAccountId(instanceId);
            DataObject dobj = CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"), cloudAccountId, QueryConstants.EQUAL));
            if (dobj.containsTable("CIEM_CLOUD_ACCOUNTS")) {
                Row row = dobj.getFirstRow("CIEM_CLOUD_ACCOUNTS");
                if (status.equals("running") || status.equals("paused")) {
                    row.set("SYNC_STATUS", status);
                } else if (status.equals("completed")) {
                    row.set("SYNC_STATUS", status);
                    row.set("SYNC_TIME", new Timestamp(System.currentTimeMillis()));
                } else if(status.equals("resumed")){
                     row.set("SYNC_STATUS", "completed");
                }else if(status.equals("failed")){
                    row.set("SYNC_STATUS", "failed");
                }
                dobj.updateRow(row);
                CIEMLookupUtil.updateDO(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occured", e);
        }
    }
    
    
     /**
      * Applies the same status mapping as setSyncStatus, but uses the argument directly as the
      * CIEM_CLOUD_ACCOUNTS UID instead of resolving it from an instance ID.
      */
     public static void setSyncStatusWithAuthId(Long authID, String status) {
        try {
            DataObject dobj = CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"), authID, QueryConstants.EQUAL));
           
            
            
            if (dobj.containsTable("CIEM_CLOUD_ACCOUNTS")) {
                Row row = dobj.getFirstRow("CIEM_CLOUD_ACCOUNTS");
                if (status.equals("running") || status.equals("paused")) {
                    row.set("SYNC_STATUS", status);
                } else if (status.equals("completed")) {
                    row.set("SYNC_STATUS", status);
                    row.set("SYNC_TIME", new Timestamp(System.currentTimeMillis()));
                } else if(status.equals("resumed")){
                     row.set("SYNC_STATUS", "completed");
                }else if(status.equals("failed")){
                    row.set("SYNC_STATUS", "failed");
                }
                dobj.updateRow(row);
                CIEMLookupUtil.updateDO(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occured", e);
        }
    }
    
    
    
     /**
      * Returns the CLOUD_ACCOUNTS_UID from the mapping row for this instance. It returns 0L when
      * no row exists or the lookup throws, because the exception is logged at FINE and swallowed.
      */
     public static Long getScheduleCreatedAccountId(Long instanceId) {
        Long cloudAccountId = 0L;
        try {
            DataObject schUserMapDo = CIEMLookupUtil.getObjects("CIEM_SCHEDULE_USER_MAP", new Criteria(Column.getColumn("CIEM_SCHEDULE_USER_MAP", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
            if (schUserMapDo.containsTable("CIEM_SCHEDULE_USER_MAP")) {
                Row schUserRow = schUserMapDo.getRow("CIEM_SCHEDULE_USER_MAP");
                cloudAccountId = (Long) schUserRow.get("CLOUD_ACCOUNTS_UID");
            }
        } catch (Exception e) {
            Logger.getLogger(CIEMScheduleManager.class.getName()).log(Level.FINE, "Exception occured when getting userId in CIEM_SCHEDULE_USER_MAP");
        }
        return cloudAccountId;
     }
        
 
      
    
   
    
      /**
       * Follows two lookups: account UID to INSTANCE_ID in CIEM_SCHEDULE_USER_MAP, then
       * INSTANCE_ID to the first Task_Input row, whose ADMIN_STATUS is returned. If either row is
       * missing the result stays 0, and lookup exceptions propagate.
       */
      public static int getAdminStatus(Long cloudAccountId) throws Exception {
        Long instanceId=null;
        int adminStatus=0;
        Criteria cri= new  Criteria(Column.getColumn("CIEM_SCHEDULE_USER_MAP", "CLOUD_ACCOUNTS_UID"),cloudAccountId,QueryConstants.EQUAL);
        DataObject dobj1 =   CIEMLookupUtil.getObjects("CIEM_SCHEDULE_USER_MAP", cri);
        if(dobj1.containsTable("CIEM_SCHEDULE_USER_MAP")){
            instanceId= (Long)dobj1.getRow("CIEM_SCHEDULE_USER_MAP").get("INSTANCE_ID");    
            DataObject dobj = CIEMLookupUtil.getObjects("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
             if (dobj.containsTable("Task_Input")) {
                 Row row = dobj.getFirstRow("Task_Input");
                 adminStatus=row.getInt("ADMIN_STATUS");
            }
        }
         return adminStatus;
     }
    
    
}
