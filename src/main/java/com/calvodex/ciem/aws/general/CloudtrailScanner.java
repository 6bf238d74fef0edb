/*
 * Runs one CloudTrail analysis pass for the AWS account setting keyed by aws_auth_id. It makes
 * sure a Glue database and table exist over the trail's S3 location and registers date and region
 * partitions. It then submits one Athena aggregation query for each partition not yet recorded in
 * the local DB and waits on those queries on a small thread pool. Rows of succeeded queries,
 * including ones left unread by earlier runs, are saved to the DB, and the Glue partitions are
 * deleted at the end. AWS service and client errors are only logged; any other exception marks the
 * sync as failed and writes an audit entry.
 */
package com.calvodex.ciem.aws.general;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.athena.AmazonAthena;
import com.amazonaws.services.athena.model.GetQueryExecutionRequest;
import com.amazonaws.services.athena.model.GetQueryExecutionResult;
import com.amazonaws.services.athena.model.QueryExecutionState;
import com.amazonaws.services.cloudtrail.AWSCloudTrail;
import com.amazonaws.services.glue.AWSGlueClient;
import com.amazonaws.services.glue.model.Column;
import com.amazonaws.services.glue.model.EntityNotFoundException;
import com.amazonaws.services.glue.model.PartitionInput;
import com.amazonaws.services.glue.model.TableInput;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.aws.AWSClientManager;
import com.calvodex.ciem.aws.services.athena.AthenaClientFactory;
import com.calvodex.ciem.aws.services.cloudtrail.CloudTrailClientFactory;
import com.calvodex.ciem.aws.services.glue.GlueClientFactory;
import com.calvodex.ciem.configuration.ConfigurationManager;
import com.calvodex.ciem.scheduler.CIEMScheduleManager;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudtrailScanner
{
	private static Logger logger = Logger.getLogger(CloudtrailScanner.class.getName());
	Long userid;
	/**
	 * Every client lookup, DB record and status update in scan is keyed by this id.
	 */
	Long aws_auth_id;

	/**
	 * The Glue database and table names are shared by the Glue calls and by the Athena query,
	 * which names the table in its FROM clause and runs with this database as context.
	 */
	private static final String DATABASE_NAME = "PAM360_CIEM";
	private static final String TABLE_NAME = "CIEM_CLOUDTRAIL_TEST";

	public CloudtrailScanner(Long userid, Long aws_auth_id)
	{
		this.userid = userid;
		this.aws_auth_id = aws_auth_id;
	}

	/**
	 * partitionInputs is filled in place by createPartitionInputs and then iterated, so it should
	 * arrive empty or hold only partitions meant for this run. The trailBucketLocation argument is
	 * replaced before use. A nonzero lastDays selects a range of days, while zero selects the
	 * single day given by year, month and day.
	 */
	public void scan(String accountId, String orgUnitId, String cloudtrailName, String trailBucketLocation, int lastDays, String year, String month, String day, String athenaWorkGroup, String athenaResultBucket, List<PartitionInput> partitionInputs, String multiSelectRegion) throws Exception
	{
		try
		{
			// Get AWS credentials and home region
			ConfigurationManager.getAwsCredentials(aws_auth_id);
			ConfigurationManager.getHomeRegion(aws_auth_id);
			
			// Get CloudTrail client and check trail status
			AWSCloudTrail awsCloudTrail = AWSClientManager.getCloudTrailClient(aws_auth_id);
			boolean isTrailLogging = CloudTrailClientFactory.getTrailStatus(awsCloudTrail, cloudtrailName).isLogging();

			// The location is derived from the trail, org unit and account, so the caller's value
			// is never used.
			trailBucketLocation = CloudTrailClientFactory.getS3BucketNameWithPrefix(awsCloudTrail,cloudtrailName,orgUnitId,accountId);

			AWSGlueClient awsGlueClient = AWSClientManager.getGlueClient(aws_auth_id);
			// The lookup signals absence with EntityNotFoundException, which triggers creation;
			// any other failure goes to the outer catch blocks.
			try
			{
				GlueClientFactory.getGlueDataBaseWithDBName(awsGlueClient, DATABASE_NAME);
			}
			catch (EntityNotFoundException exp)
			{
				logger.log(Level.FINE, "Creating new glue data base");
				GlueClientFactory.createGlueDataBase(awsGlueClient, DATABASE_NAME);
			}

			try
			{
				GlueClientFactory.getGlueTable(awsGlueClient, DATABASE_NAME, TABLE_NAME);

			}
			catch (EntityNotFoundException exp)
			{

				// The table is created only when it is absent, so an existing table keeps its
				// original location and partition keys.
				List<Column> partitionKeys = GlueClientFactory.createPartition(false, true, true, true, true);
				TableInput tableInput = GlueClientFactory.glueTableInput(TABLE_NAME, trailBucketLocation, partitionKeys);
				GlueClientFactory.createGlueTable(awsGlueClient, DATABASE_NAME, tableInput);

			}

			// Adding and refreshing athena database

			AWSClientManager.getS3Client(aws_auth_id);
			// The regex tolerates spaces around commas, so "us-east-1 , eu-west-1" gives two
			// regions. A null string throws a NullPointerException, which reaches the generic
			// catch and marks the sync as failed.
			List<String> regions = Arrays.asList(multiSelectRegion.split("\\s*,\\s*"));
			for(String cloudTrailRegion : regions) {
				// Each region appends its own partitions to the shared list.
				if(!(lastDays == 0))	 {
					GlueClientFactory.createPartitionInputs(partitionInputs, trailBucketLocation, cloudTrailRegion,null,null,null,lastDays);
				}
				else {
					GlueClientFactory.createPartitionInputs(partitionInputs, trailBucketLocation, cloudTrailRegion,year,month,day,0);
				}
			}
			// All partitions of every region are registered in a single batch call.
			GlueClientFactory.glueBatchCreatePartition(awsGlueClient, DATABASE_NAME, TABLE_NAME,partitionInputs);

			AmazonAthena awsAthenaClient = AWSClientManager.getAthenaClient(aws_auth_id);
			
			List<String> queryExecutionIds = new ArrayList<>();
		
			// Four threads cap how many Athena waits run at the same time; any further waits queue
			// behind them.
			int numThreads = 4;   /* number of Athena queries waited on in parallel */
        	ExecutorService executorService = Executors.newFixedThreadPool(numThreads);

			try{
				// Partition values are read positionally as region, year, month and day. A
				// non-numeric part makes parseInt throw, which leaves the try block and lands in
				// the outer catch.
				for (PartitionInput part : partitionInputs) {
					List<String> values = part.getValues();
					String part_region = values.get(0);
					String part_year = values.get(1);
					String part_month = values.get(2);
					String part_day = values.get(3);
		
					LocalDate partitionDate = LocalDate.of(Integer.parseInt(part_year), Integer.parseInt(part_month), Integer.parseInt(part_day));
					
					// Midnight of the partition day is the key stored with each query and used for
					// the presence check.
					Timestamp partitionDate_Time_Stamp = Timestamp.valueOf(partitionDate.atStartOfDay());
								
					boolean isDatePresent = AWSDBUtils.partitionDatePresentInDB(aws_auth_id, partitionDate_Time_Stamp,part_region);
		
					// A region and day already recorded is skipped, so it is not queried again.
					if(isDatePresent ) {
						continue;
					}
					
					// Filtering on the partition columns limits Athena to that one region and day.
					String whereClause = String.format(" WHERE year = '%s' AND month = '%s' AND day = '%s' AND region = '%s'",part_year,part_month,part_day,part_region);
		
					
					StringBuilder queryBuilder = new StringBuilder();
					
					// Rows are grouped per caller ARN, session issuer ARN, event source, event
					// name and resources, with the number of calls in each group.
					queryBuilder.append("SELECT DISTINCT useridentity.arn, userIdentity.sessionContext.sessionIssuer.arn, eventsource, eventname, resources, COUNT(eventname) AS eventcount FROM ");
					queryBuilder.append(TABLE_NAME);
					queryBuilder.append(whereClause);
					queryBuilder.append(" GROUP BY useridentity.arn, userIdentity.sessionContext.sessionIssuer.arn, eventsource, eventname, resources ");
					queryBuilder.append("ORDER BY useridentity.arn");
		
		
					String sqlQuery = queryBuilder.toString();
		
					String query_execution_id = AthenaClientFactory.submitAthenaQuery(awsAthenaClient, DATABASE_NAME, athenaWorkGroup, athenaResultBucket,sqlQuery);
					queryExecutionIds.add(query_execution_id);
					
					// The query is recorded as QUEUED straight after submission, so its id stays
					// known in the DB after this run ends.
					AWSDBUtils.saveAthenaDetails(aws_auth_id,partitionDate_Time_Stamp,query_execution_id,sqlQuery,part_region,QueryExecutionState.QUEUED.toString());

				}
		
				List<Future<?>> futures = new ArrayList<>();
    
				for(String queryExecutionId : queryExecutionIds) {
					// Failures are logged inside the task, so future.get does not see them; it
					// only throws for cancellation or interruption.
					futures.add(executorService.submit(() -> {
							try {
								
								AthenaClientFactory.waitForQueryToComplete(aws_auth_id,awsAthenaClient,queryExecutionId);
							
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Query failed to complete: " + queryExecutionId, e);
							}
					}));
				}
			
				// shutdown lets queued waits finish while awaitTermination bounds the whole batch
				// to five minutes.
				executorService.shutdown();
				if (!executorService.awaitTermination(5, TimeUnit.MINUTES)) {
                    logger.log(Level.WARNING, "Timeout occurred waiting for query completion.");
                    executorService.shutdownNow();
                    // Waits that never started would otherwise block future.get() forever.
                    futures.forEach(future -> future.cancel(true));
                }
		
					
				// A cancelled future throws CancellationException here, which is logged, and the
				// loop goes on to the next one.
				for (Future<?> future : futures) {
					try {
						future.get();
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Error waiting for query task to complete", e);
					}
				}
		
			} finally {
				// Stops the pool even when the submit loop threw before shutdown was reached.
				if (!executorService.isTerminated()) {
					executorService.shutdownNow();
				}
			}

			// also read results of queries left unread by earlier runs
			List<String> notReadExecutionIds = AWSDBUtils.getNotReadAthenaQueryUID(aws_auth_id);
			
			// This run's ids are in the list already; a second copy would store their rows twice.
			notReadExecutionIds.removeAll(queryExecutionIds);
			// Ids from earlier runs go after this run's ids.
			if(!notReadExecutionIds.isEmpty())
				queryExecutionIds.addAll(notReadExecutionIds);


			// Each id is handled on its own: a failure is logged and the loop moves on. The state
			// is fetched fresh from Athena, and only SUCCEEDED queries are read and marked
			// READ_DONE.
			for (String queryExecutionId : queryExecutionIds) {
				try {
					Long athenaQueryUid = AWSDBUtils.getAthenaQueryUID(aws_auth_id,queryExecutionId);
					GetQueryExecutionRequest getQueryExecutionRequest = new GetQueryExecutionRequest()
							.withQueryExecutionId(queryExecutionId);
					GetQueryExecutionResult getQueryExecutionResult = awsAthenaClient.getQueryExecution(getQueryExecutionRequest);
					String queryState = getQueryExecutionResult.getQueryExecution().getStatus().getState();

					if (queryState.equals(QueryExecutionState.SUCCEEDED.toString())) {
						AthenaClientFactory.getQueryResultsWithBatchAndSaveInDB(awsAthenaClient, queryExecutionId, athenaQueryUid);
						AWSDBUtils.updateAthenaStatusDetails(aws_auth_id,queryExecutionId,"READ_DONE");
						logger.log(Level.INFO, "CIEM - ATHENA - READ_DONE");
					}
					else {
						logger.log(Level.INFO, "CIEM - ATHENA - RESULT - Unable to retrieve data from query result: {0}", queryExecutionId);
					}
					
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Error fetching result for query: " + queryExecutionId, e);
				}
			}
			// Runs only when nothing earlier in the try threw, so an early failure leaves the
			// partitions registered.
			GlueClientFactory.glueBatchDeletePartition(awsGlueClient, DATABASE_NAME, TABLE_NAME);
		} 
		catch (AmazonServiceException ase)
		{
			// For both AWS exception types the sync status is left unchanged; only the generic
			// catch below marks it as failed.
			Logger.getLogger("Config").log(Level.SEVERE, "IAMScanner : Caught an AmazonServiceException, which means your request made it "
					+ "to Amazon, but was rejected with an error response" + " for some reason.");

			Logger.getLogger("Config").log(Level.SEVERE, ase.getMessage());

		}
		catch (AmazonClientException ace)
		{
			Logger.getLogger("Config").log(Level.SEVERE, "IAMScanner : Caught an AmazonClientException, which means the client encountered "
					+ "an internal error while trying to " + "communicate with AWS, such as not being "
					+ "able to access the network.");
			Logger.getLogger("Config").log(Level.SEVERE, ace.getMessage());
		}
		catch (Exception exp)
		{
			// The status is set before the audit lookup, so it stays "failed" even when the
			// account row or audit write then fails.
			CIEMScheduleManager.setSyncStatusWithAuthId(aws_auth_id, "failed");
			try
			{
				DataObject dataObj = CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", new Criteria(com.adventnet.ds.query.Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"), aws_auth_id, QueryConstants.EQUAL));
				Row row = dataObj.getRow("CIEM_CLOUD_ACCOUNTS");
				CIEMAudit.getInstance().addCIEMAudit(row.get("ACCOUNT_NAME").toString(), aws_auth_id, CIEMAuditConstant.AuditActions.ScheduleCreated, "ciem.AuditActions.schedule.failed");
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, "Exception in IAMScanner",exp.getMessage());
			}
		}
	}

}
