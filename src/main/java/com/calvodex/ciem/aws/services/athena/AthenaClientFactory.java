/*
 * Runs Athena queries for one AWS auth id and stores their result rows in the CIEM_AWS_ACCESS_MAP
 * table. The constructor prepares a client builder from that auth's credentials and home region.
 * Callers then build a client, submit a query to get its execution id and block in
 * waitForQueryToComplete, which records each polled state. Finally they page through the results
 * with getQueryResultsWithBatchAndSaveInDB, which groups rows into batches of 1000. processBatch
 * fills one database row per result row on a small thread pool, then saves the whole batch in one
 * update.
 */
package com.calvodex.ciem.aws.services.athena;

import com.adventnet.persistence.DataObject;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.athena.AmazonAthena;
import com.amazonaws.services.athena.AmazonAthenaClientBuilder;
import com.amazonaws.services.athena.model.ColumnInfo;
import com.amazonaws.services.athena.model.Datum;
import com.amazonaws.services.athena.model.GetQueryExecutionRequest;
import com.amazonaws.services.athena.model.GetQueryExecutionResult;
import com.amazonaws.services.athena.model.GetQueryResultsRequest;
import com.amazonaws.services.athena.model.GetQueryResultsResult;
import com.amazonaws.services.athena.model.QueryExecution;
import com.amazonaws.services.athena.model.QueryExecutionContext;
import com.amazonaws.services.athena.model.QueryExecutionState;
import com.amazonaws.services.athena.model.ResultConfiguration;
import com.amazonaws.services.athena.model.Row;
import com.amazonaws.services.athena.model.StartQueryExecutionRequest;
import com.amazonaws.services.athena.model.StartQueryExecutionResult;
import com.calvodex.ciem.aws.general.AWSDBUtils;
import com.calvodex.ciem.configuration.ConfigurationManager;
import com.calvodex.ciem.proxy.AWSProxySetup;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AthenaClientFactory {

    // Delay between query status checks, in milliseconds
    private static final long POLL_INTERVAL_MS = 1000;

    /**
     * Built once per factory; each createAthenaClient call builds a new client from it.
     */
    private AmazonAthenaClientBuilder clientBuilder = null;

    /**
     * Credentials and region are looked up for the auth id only here, so a later change to that
     * configuration needs a new factory.
     */
    public AthenaClientFactory(Long aws_auth_id) throws Exception {
        AWSProxySetup proxyObj = new AWSProxySetup();

        AWSCredentials awscred = ConfigurationManager.getAwsCredentials(aws_auth_id);
        String region = ConfigurationManager.getHomeRegion(aws_auth_id);
        clientBuilder = AmazonAthenaClientBuilder.standard()
                .withRegion(region)
                .withCredentials(new AWSStaticCredentialsProvider(awscred));
        // Proxy settings are applied only when AWSProxySetup returns some; otherwise the SDK's
        // default client configuration is used.
        if (proxyObj.awsProxySettings() != null) {
            clientBuilder.withClientConfiguration(proxyObj.awsProxySettings());
        }
    }

    public AmazonAthena createAthenaClient() {
        return clientBuilder.build();
    }

    /**
     * Starts the query in the given database and workgroup, with results written to outPutBucket.
     * It returns at once with the execution id and does not wait for the query to finish.
     */
    public static String submitAthenaQuery(AmazonAthena athenaClient, String dataBase, String workGroup, String outPutBucket, String query) {
        QueryExecutionContext queryExecutionContext = new QueryExecutionContext()
                .withDatabase(dataBase);
        ResultConfiguration resultConfiguration = new ResultConfiguration()
                .withOutputLocation(outPutBucket);
        StartQueryExecutionRequest startQueryExecutionRequest = new StartQueryExecutionRequest()
                .withQueryString(query)
                .withQueryExecutionContext(queryExecutionContext)
                .withResultConfiguration(resultConfiguration)
                .withWorkGroup(workGroup);
        StartQueryExecutionResult startQueryExecutionResult = athenaClient.startQueryExecution(startQueryExecutionRequest);

        return startQueryExecutionResult.getQueryExecutionId();
    }

    /**
     * Blocks the calling thread, polling once per POLL_INTERVAL_MS, and writes the observed state
     * for this execution through AWSDBUtils on every poll. It returns normally only on SUCCEEDED.
     */
    public static void waitForQueryToComplete(Long aws_auth_id, AmazonAthena athenaClient, String queryExecutionId) {
        GetQueryExecutionRequest getQueryExecutionRequest = new GetQueryExecutionRequest().withQueryExecutionId(queryExecutionId);

        boolean isQueryStillRunning = true;
        while (isQueryStillRunning) {
            try {
                GetQueryExecutionResult getQueryExecutionResult = athenaClient.getQueryExecution(getQueryExecutionRequest);
                String queryState = getQueryExecutionResult.getQueryExecution().getStatus().getState();
                // FAILED and CANCELLED are recorded before throwing. Those RuntimeExceptions are
                // caught by the general handler below and rethrown wrapped, so the state-specific
                // message is on the cause.
                if (queryState.equals(QueryExecutionState.FAILED.toString())) {
                    AWSDBUtils.updateAthenaStatusDetails(aws_auth_id, queryExecutionId, QueryExecutionState.FAILED.toString());
                    throw new RuntimeException("Query failed to run with Error Message: " + getQueryExecutionResult.getQueryExecution().getStatus().getStateChangeReason());
                } else if (queryState.equals(QueryExecutionState.CANCELLED.toString())) {
                    AWSDBUtils.updateAthenaStatusDetails(aws_auth_id, queryExecutionId, QueryExecutionState.CANCELLED.toString());
                    throw new RuntimeException("Query was cancelled.");
                } else if (queryState.equals(QueryExecutionState.SUCCEEDED.toString())) {
                    AWSDBUtils.updateAthenaStatusDetails(aws_auth_id, queryExecutionId, QueryExecutionState.SUCCEEDED.toString());
                    isQueryStillRunning = false;
                } else {
                    // Any other state, such as QUEUED, is recorded as RUNNING before sleeping one
                    // interval and polling again.
                    AWSDBUtils.updateAthenaStatusDetails(aws_auth_id, queryExecutionId, QueryExecutionState.RUNNING.toString());
                    Thread.sleep(POLL_INTERVAL_MS); // Wait for the specified poll interval
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // Restore the interrupted status
                throw new RuntimeException("Interrupted while waiting for query completion", e);
            } catch (Exception e) {
                throw new RuntimeException("Interrupted while waiting for query completion", e);
            }
        }
    }

    /**
     * Makes a single status fetch, with no waiting and no database write.
     */
    public static QueryExecution getQueryExecution(AmazonAthena athenaClient, String queryExecutionId) {
        GetQueryExecutionRequest getQueryExecutionRequest = new GetQueryExecutionRequest().withQueryExecutionId(queryExecutionId);
        GetQueryExecutionResult getQueryExecutionResult = athenaClient.getQueryExecution(getQueryExecutionRequest);
        return getQueryExecutionResult.getQueryExecution();
    }

    public static void getQueryResults(AmazonAthena athenaClient, String queryExecutionId) {
        // This code retrieves the results of a query
        GetQueryResultsRequest getQueryResultsRequest = new GetQueryResultsRequest()
                .withQueryExecutionId(queryExecutionId);
        athenaClient.getQueryResults(getQueryResultsRequest);
    }

    /**
     * Names come from this page's result set metadata, in column order.
     */
    private static List<String> getColumnNames(GetQueryResultsResult queryResultsResult) {
        // This code retrieves the column names
        List<ColumnInfo> columnInfoList = queryResultsResult.getResultSet().getResultSetMetadata().getColumnInfo();
        List<String> columnNames = new ArrayList<>();
        for (ColumnInfo columnInfo : columnInfoList) {
            columnNames.add(columnInfo.getName());
        }
        return columnNames;
    }

    /**
     * Results can be read only once the query has succeeded, so waitForQueryToComplete comes
     * first. Pages are followed by nextToken until none is returned. Example: 2,350 rows give
     * batches of 1000 and 1000 saved inside the loop and the last 350 after it; one batch can hold
     * rows from two pages.
     */
    public static void getQueryResultsWithBatchAndSaveInDB(AmazonAthena athenaClient, String queryExecutionId, Long athenaQueryUid) throws Exception {

        int batchSize = 1000;
        List<Row> currentBatch = new ArrayList<>();
        List<String> columnNames;

        String nextToken = null;

        do {
            // This code retrieves the results of a query, including a pagination token
            GetQueryResultsRequest getQueryResultsRequest = new GetQueryResultsRequest()
                    .withQueryExecutionId(queryExecutionId)
                    .withNextToken(nextToken);
            GetQueryResultsResult queryResultsResult = athenaClient.getQueryResults(getQueryResultsRequest);
            // Read again for each page; the remainder call below uses the names from the last
            // page.
            columnNames = getColumnNames(queryResultsResult);
            // This code retrieves the row results
            for (Row row : queryResultsResult.getResultSet().getRows()) {
                currentBatch.add(row);
                if (currentBatch.size() == batchSize) {
                    processBatch(currentBatch, columnNames, queryExecutionId, athenaQueryUid);
                    // Clearing is possible because processBatch waits for all its tasks on the
                    // batch before returning.
                    currentBatch.clear();
                }
            }
            nextToken = queryResultsResult.getNextToken();
        } while (nextToken != null);

        // With zero rows, nothing is saved.
        if (!currentBatch.isEmpty()) {
            processBatch(currentBatch, columnNames, queryExecutionId, athenaQueryUid);
        }
    }

    /**
     * Creates a fresh pool of four threads for each batch. Each persistence row gets
     * ATHENA_QUERY_UID on the calling thread and is added to the DataObject at once, while a pool
     * task fills its other columns. The shutdown and awaitTermination below make the save wait
     * until every task is done.
     */
    private static void processBatch(List<Row> batch, List<String> columnNames, String queryExecutionId, Long athenaQueryUid) throws Exception {
        int numThreads = 4;
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        DataObject dobj = CIEMLookupUtil.getNewDO();
        for (Row row : batch) {
            com.adventnet.persistence.Row dobjRow = new com.adventnet.persistence.Row("CIEM_AWS_ACCESS_MAP");
            dobjRow.set("ATHENA_QUERY_UID", athenaQueryUid);
            executor.submit(() -> {
                List<Datum> rowData = row.getData();
                // Iterate over column names and corresponding data for the current row
                int index = 0;
                // Values are mapped by position, so the query must select ARN, REAL_ARN,
                // EVENT_SOURCE, EVENT_NAME, RESOURCE and EVENT_COUNT in this order. A null at
                // position 4 (RESOURCE) is stored as the string "empty"; other nulls stay null.
                String[] dbColumnNames= {"ARN","REAL_ARN","EVENT_SOURCE","EVENT_NAME","RESOURCE","EVENT_COUNT"};

                for (Datum datum : rowData) {
                    String value = datum.getVarCharValue();
                    if(index==4 && value==null)
                        value="empty";
                    dobjRow.set(dbColumnNames[index],value) ;
                    index++;
                }
            });
            dobj.addRow(dobjRow);
        }

        // Wait for all rows to be filled before saving them
        executor.shutdown();
        try {
            // Waits with no practical time limit.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // If interrupted, the interrupt status is restored and execution goes on to the save.
            Thread.currentThread().interrupt();
        }
        // All rows of the batch are written in one update call.
        CIEMLookupUtil.updateDO(dobj);
    }
}
