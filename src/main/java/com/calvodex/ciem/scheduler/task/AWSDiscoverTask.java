/*
 * Runs the scheduled discovery for one cloud account. It finds the schedule-to-user mapping row by
 * the task instance id and opens an audit entry. When both the internet check and the server
 * access check pass, it reads the account's stored AWS settings, most of them decrypted, and runs
 * IAM sync, the credential report, the CloudTrail scan, Athena cleanup, the policy editor pull and
 * entity analysis in that order under a class-wide lock. Success finishes the audit and sets the
 * sync status to completed, a failed check only writes an account-sync-failed audit, and any
 * exception sets the status to failed and finishes the audit as failed.
 */
package com.calvodex.ciem.scheduler.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.amazonaws.services.glue.model.PartitionInput;
import com.calvodex.ciem.CloudEntitlementsHandler;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.aws.general.AWSCredentialReport;
import com.calvodex.ciem.aws.general.AWSDBUtils;
import com.calvodex.ciem.aws.general.AWSEntityAnalyser;
import com.calvodex.ciem.aws.general.AWSPolicyEditorConfiguration;
import com.calvodex.ciem.aws.general.CloudtrailScanner;
import com.calvodex.ciem.aws.general.IAMScanner;
import com.calvodex.ciem.crypto.CIEMAPIUtil;
import com.calvodex.ciem.pmp.PMPCIEMConnector;
import com.calvodex.ciem.scheduler.CIEMScheduleManager;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AWSDiscoverTask implements Task{

    private Logger log = Logger.getLogger(AWSDiscoverTask.class.getName());
    /**
     * Static, so every instance of this task class in the JVM shares it, and only one account's
     * scan pipeline inside the synchronized block runs at a time.
     */
    private static final Object LOCK_VARIABLE = new Object();
    Persistence persistence = null;

    public AWSDiscoverTask() throws Exception {
        persistence = CIEMLookupUtil.getPersistence();
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        String scheduleName = null;
        String accountName = null;
        // The task engine's instance id is the key into CIEM_SCHEDULE_USER_MAP.INSTANCE_ID, the
        // same instance id the servlet passes to mapScheduleTaskWithUser when an account is saved.
        Long instanceId = taskContext.getID();
        // Starts at 0 so the catch block still has a value to pass to taskAudit_Finish when an
        // exception occurs before taskAudit_Start returns.
        Long taskId = 0L;
        try{
            Row userMapRow = getRow("CIEM_SCHEDULE_USER_MAP","INSTANCE_ID",instanceId);

            scheduleName = CIEMScheduleManager.getScheduleName((Long) userMapRow.get("CLOUD_ACCOUNTS_UID"));
            accountName = CIEMScheduleManager.getAccountName((Long) userMapRow.get("CLOUD_ACCOUNTS_UID"));
            taskId = PMPCIEMConnector.pmpciemaccess.taskAudit_Start(scheduleName,"System", CIEMAuditConstant.AuditActions.AwsDiscoverySchedule.getauditActionsI18NValue(),"AWS Account Discovery Schedule");

            // Neither rejection branch below changes the sync status or calls taskAudit_Finish;
            // each only adds an AccountSyncFailed audit for the account name.
            Boolean isInternetAccessible = CloudEntitlementsHandler.isInternetAccessible();
            Boolean isServerAccessAllowed = CloudEntitlementsHandler.isAccessAllowed();

            if(isInternetAccessible){
                if (isServerAccessAllowed){
                    log.log(Level.INFO, "Calling CIEM AWSDiscoverTask Task .....");
                    Long scheduleId = taskContext.getScheduleID();

                    // When either id is null the whole scan is skipped, but execution still
                    // reaches the success audit and the "completed" status below.
                    if (instanceId != null && scheduleId != null ){

                        Long userId = null;
                        Long cloud_accounts_uid = null;
                        if (userMapRow != null) {
                            userId = (Long) userMapRow.get("USER_ID");
                            cloud_accounts_uid = (Long) userMapRow.get("CLOUD_ACCOUNTS_UID");
                        }
                        // The auth row is found through the mapping row's cloud account uid, and
                        // its UID becomes the awsAuthUid that keys every scanner below.
                        Row awsDetails = getRow("CIEM_AWS_AUTH","CLOUD_ACCOUNTS_UID",cloud_accounts_uid);
                        Long awsAuthUid = (Long) awsDetails.get("UID");

                        // All these settings are decrypted except SYNC_DATA, which is read as
                        // plain text and later parsed as a day count.
                        String awsCloudTrial = CIEMAPIUtil.decryptPassword((String) awsDetails.get("AWS_CLOUD_TRIAL"));
                        String athenaWorkGroup = CIEMAPIUtil.decryptPassword((String) awsDetails.get("ATHENA_WORKGROUP"));
                        String queryLocation = CIEMAPIUtil.decryptPassword((String) awsDetails.get("QUERY_LOCATION"));
                        String accountId= CIEMAPIUtil.decryptPassword((String) awsDetails.get("ACCOUNT_ID"));
                        String syncData= (String) awsDetails.get("SYNC_DATA");
                        String multiSelectRegion= CIEMAPIUtil.decryptPassword((String)awsDetails.get("MULTISELECT_REGION"));


                        synchronized (LOCK_VARIABLE) {
                            IAMScanner scanner = new IAMScanner(userId, awsAuthUid);
                            scanner.syncIAM();

                            AWSCredentialReport credentialReport = new AWSCredentialReport(userId, awsAuthUid);
                            credentialReport.generateReport();


                            getDaysFromLastPartition(awsAuthUid);
                            String orgUnitId = null;
                            String trailBucketLocation = null;
                            // For example, a SYNC_DATA of "7" gives 7 days, and the same value
                            // bounds the CloudTrail scan and the Athena cleanup. A null or
                            // non-numeric value makes parseInt throw, which lands in the catch and
                            // sets the status to "failed".
                            int lastDays = Integer.parseInt(syncData);

                            String year = null;
                            String month = null;
                            String day = null;
                            List<PartitionInput> partitionInputs = new ArrayList<>();
                            CloudtrailScanner cloudTrailScan = new CloudtrailScanner(userId, awsAuthUid);

                            // The org unit, trail bucket location and year/month/day arguments are
                            // all null and partitionInputs starts empty, so the scan is driven by
                            // the account id, trail, Athena settings, region list and lastDays.
                            cloudTrailScan.scan(accountId, orgUnitId, awsCloudTrial, trailBucketLocation, lastDays, year, month, day, athenaWorkGroup, queryLocation, partitionInputs, multiSelectRegion);

                            AWSDBUtils.deleteAthenaDetails(awsAuthUid, lastDays);
                            AWSPolicyEditorConfiguration awsPolicyGen = new AWSPolicyEditorConfiguration(userId, awsAuthUid);
                            awsPolicyGen.pullPolicyEditorConfig();

                            AWSEntityAnalyser awsEntityAnalyser = new AWSEntityAnalyser(userId, awsAuthUid);
                            awsEntityAnalyser.analyseAllEntity();

                        }
                    }
                    PMPCIEMConnector.pmpciemaccess.taskAudit_Finish(taskId,"Success", scheduleName, CIEMAuditConstant.AuditActions.AwsDiscoverySchedule.getauditActionsI18NValue(),"AWS Account Discovery Schedule");
                    CIEMScheduleManager.setSyncStatus(instanceId,"completed");
                }else 	{
                    CIEMAudit.getInstance().addCIEMAudit(accountName,null, CIEMAuditConstant.AuditActions.AccountSyncFailed,"Action Restricted in this Server!");
                }
            }else {
                CIEMAudit.getInstance().addCIEMAudit(accountName,null, CIEMAuditConstant.AuditActions.AccountSyncFailed,I18N.getMsg("java.ciem.audit.InternerAccess_failed"));
            }
        }catch (Exception exp){
            // Catches failures from any step, including the lookups and decryption, so a partly
            // finished pipeline is reported only as "failed".
            log.log(Level.SEVERE, "Exp in  CIEM AWSDiscoverTask Task .....", exp);
            CIEMScheduleManager.setSyncStatus(instanceId,"failed");
            try {
                PMPCIEMConnector.pmpciemaccess.taskAudit_Finish(taskId,"Failed", scheduleName, CIEMAuditConstant.AuditActions.ScheduleCreated.toString(),"AWS Account Discovery Schedule");
            } catch (Exception e) {
                log.log(Level.INFO,"Exp in  CIEM AWSDiscoverTask Task .....", e);
            }
        }


    }
    /**
     * Finds the latest PARTITION_DATE recorded for this auth uid, converts its distance from now
     * into whole days and returns that minus one. For example, a partition 3.5 days old gives
     * 302400000 ms / 86400000 = 3 (truncated), so the method returns 2. With no row, a null
     * maximum or any exception, dateDiff keeps its default of 2 and the method returns 1.
     */
    private int getDaysFromLastPartition(Long awsAuthUid){
        long dateDiff=2;
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Criteria cri = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "AWS_AUTH_UID"), awsAuthUid,QueryConstants.EQUAL);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            Table table1 = new Table("CIEM_AWS_ATHENA_QUERY_DETAILS");
            SelectQuery selQuery = new SelectQueryImpl(table1);


            Column col1 = new Column("CIEM_AWS_ATHENA_QUERY_DETAILS", "PARTITION_DATE");
            Column maxValColumn = col1.maximum();

            selQuery.addSelectColumn(maxValColumn);

            if(cri != null){
                selQuery.setCriteria(cri);
            }

            dataSet = relAPI.executeQuery(selQuery, conn);
            // A MAX aggregate with no GROUP BY yields a single row, so this loop runs at most once
            // with data.
            while(dataSet.next()) {
                if(dataSet.getValue(1)!=null){
                    String maxDate =  dataSet.getValue(1).toString();
                    // The column value's toString must match this pattern. A mismatch throws a
                    // ParseException, which the catch below logs, leaving the default.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                    Date expDate=dateFormat.parse(maxDate);
                    Date currDate =new Date();

                    dateDiff=currDate.getTime() - expDate.getTime();

                    dateDiff = dateDiff /(1000L * 60 * 60 * 24);
                }

            }

        } catch (Exception e) {
            log.log(Level.SEVERE,  "Exception occured when getting partitioned days",e);
        }

        finally {
            // The result set is closed before the connection it was read from, and a cleanup
            // failure is only logged, so the computed value is still returned.
            try {
                if(dataSet != null) {
                    dataSet.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }
            catch(Exception e) {
                log.log(Level.SEVERE, "Unable to cleanup db resources", e);
            }
        }
        // The cast binds to dateDiff before the subtraction, so the day count is first truncated
        // to int and then reduced by one.
        return (int)dateDiff-1;
    }


    /**
     * When several rows match, only the first is returned. When none match, the DataObject lacks
     * the table and null is returned.
     */
    private Row getRow(String tableName, String columnName,Long criteriaValue) throws Exception {
        DataObject dataObj = CIEMLookupUtil.getObjects(tableName, new Criteria(Column.getColumn(tableName, columnName), criteriaValue, QueryConstants.EQUAL));
        Row row = null;
        if (dataObj.containsTable(tableName)) {
            row = dataObj.getFirstRow(tableName);
        }
        return row;
    }

    /**
     * The same lookup as getRow, fixed to the schedule map table and using the column name
     * "instance_id" in lower case.
     */
    private Row getScheduleMapRow(Long instanceId) throws Exception {
        DataObject dataObj = CIEMLookupUtil.getObjects("CIEM_SCHEDULE_USER_MAP", new Criteria(Column.getColumn("CIEM_SCHEDULE_USER_MAP", "instance_id"), instanceId, QueryConstants.EQUAL));
        Row row = null;
        if (dataObj.containsTable("CIEM_SCHEDULE_USER_MAP")) {
            row = dataObj.getFirstRow("CIEM_SCHEDULE_USER_MAP");
        }
        return row;
    }



    /**
     * Empty, so a stop request has no effect here on a scan already in progress.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
