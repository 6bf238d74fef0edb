/*
 * Wraps AWS Glue catalog calls and builds the inputs for an external, partitioned table over
 * CloudTrail JSON logs in S3. createPartition yields the partition key columns, and glueTableInput
 * wraps them with the fixed CloudTrail column schema for createGlueTable. createPartitionInputs
 * builds one partition per day, or one from explicit values, and glueBatchCreatePartition sends
 * them in chunks. glueBatchDeletePartition removes partitions in batches through
 * deletePartitionBatch. Nothing is shared between calls; each method takes its client as an
 * argument, and partition values are matched to keys by position.
 */
package com.calvodex.ciem.aws.services.glue;

import com.amazonaws.services.glue.AWSGlueClient;
import com.amazonaws.services.glue.model.BatchCreatePartitionRequest;
import com.amazonaws.services.glue.model.BatchDeletePartitionRequest;
import com.amazonaws.services.glue.model.Column;
import com.amazonaws.services.glue.model.CreateDatabaseRequest;
import com.amazonaws.services.glue.model.CreateTableRequest;
import com.amazonaws.services.glue.model.Database;
import com.amazonaws.services.glue.model.DatabaseInput;
import com.amazonaws.services.glue.model.DeleteDatabaseRequest;
import com.amazonaws.services.glue.model.DeleteTableRequest;
import com.amazonaws.services.glue.model.GetDatabaseRequest;
import com.amazonaws.services.glue.model.GetDatabaseResult;
import com.amazonaws.services.glue.model.GetDatabasesRequest;
import com.amazonaws.services.glue.model.GetDatabasesResult;
import com.amazonaws.services.glue.model.GetPartitionRequest;
import com.amazonaws.services.glue.model.GetPartitionsRequest;
import com.amazonaws.services.glue.model.GetPartitionsResult;
import com.amazonaws.services.glue.model.GetTableRequest;
import com.amazonaws.services.glue.model.GetTableResult;
import com.amazonaws.services.glue.model.GetTablesRequest;
import com.amazonaws.services.glue.model.Partition;
import com.amazonaws.services.glue.model.PartitionInput;
import com.amazonaws.services.glue.model.PartitionValueList;
import com.amazonaws.services.glue.model.SerDeInfo;
import com.amazonaws.services.glue.model.SkewedInfo;
import com.amazonaws.services.glue.model.StorageDescriptor;
import com.amazonaws.services.glue.model.Table;
import com.amazonaws.services.glue.model.TableInput;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlueClientFactory {
	/**
	 * Creates a database that carries only its name; nothing is caught, so a duplicate name or a
	 * service error reaches the caller as an exception.
	 */
	public static void createGlueDataBase(AWSGlueClient glueClient, String dbName) {
		DatabaseInput databaseInput = new DatabaseInput().withName(dbName);
		CreateDatabaseRequest request = new CreateDatabaseRequest().withDatabaseInput(databaseInput);
		glueClient.createDatabase(request);
	}

	/**
	 * Returns the list from a single GetDatabases call; the result's next token is not followed.
	 */
	public static List<Database> getGlueDataBase(AWSGlueClient glueClient) {
		GetDatabasesRequest request = new GetDatabasesRequest();
		GetDatabasesResult result = glueClient.getDatabases(request);
		return result.getDatabaseList();
	}
	
	/**
	 * Fetches one database by name; client exceptions propagate unchanged.
	 */
	public static Database getGlueDataBaseWithDBName(AWSGlueClient glueClient, String dbName) {
		GetDatabaseRequest request = new GetDatabaseRequest().withName(dbName);
		GetDatabaseResult result = glueClient.getDatabase(request);
		return result.getDatabase();
	}
	public static void deleteGlueDataBase(AWSGlueClient glueClient, String dbName) {
		DeleteDatabaseRequest request = new DeleteDatabaseRequest().withName(dbName);
		glueClient.deleteDatabase(request);
	}
	
	/**
	 * Deletes a single table within the named database; exceptions propagate.
	 */
	public static void deleteGlueTable(AWSGlueClient glueClient, String dbName, String tableName) {
		DeleteTableRequest request = new DeleteTableRequest().withDatabaseName(dbName).withName(tableName);
		glueClient.deleteTable(request);

	}
	
	/**
	 * Fetches the table definition, including its partition keys and storage descriptor.
	 */
	public static Table getGlueTable(AWSGlueClient glueClient, String dbName, String tableName) {
		GetTableRequest request = new GetTableRequest().withDatabaseName(dbName).withName(tableName);
		GetTableResult result=glueClient.getTable(request);
		return result.getTable();
	}
	
	/**
	 * Uses one GetTables call, so only the tables in that first response are returned.
	 */
	public static List<Table> getGlueTables(AWSGlueClient glueClient, String dbName) {
		GetTablesRequest request = new GetTablesRequest().withDatabaseName(dbName);
		return glueClient.getTables(request).getTableList();
	}
	
	/**
	 * Uses one GetPartitions call, so only the partitions in that first response are returned.
	 */
	public static List<Partition> getGluePartitions(AWSGlueClient glueClient, String dbName, String tableName) {
		GetPartitionsRequest request = new GetPartitionsRequest().withDatabaseName(dbName).withTableName(tableName);
		return glueClient.getPartitions(request).getPartitions();
	}
	
	/**
	 * The values must follow the table's partition key order, for example region, year, month, day
	 * when keys were built with those four flags.
	 */
	public static Partition getGluePartition(AWSGlueClient glueClient, String dbName, String tableName,String[] withPartitionValues) {
		GetPartitionRequest request = new GetPartitionRequest().withDatabaseName(dbName).withTableName(tableName).withPartitionValues(withPartitionValues);
		return glueClient.getPartition(request).getPartition();
	}
	
	
	/**
	 * The table input is typically the one built by glueTableInput; the database must already
	 * exist.
	 */
	public static void createGlueTable(AWSGlueClient glueClient, String dbName, TableInput tableInput) {

		CreateTableRequest request = new CreateTableRequest().withDatabaseName(dbName).withTableInput(tableInput);
		glueClient.createTable(request);
	}

	/**
	 * Adds a string column for each true flag, always in the order account, region, year, month,
	 * day; region and year true with the rest false give [region, year]. The booleans are boxed
	 * into the Object rows and unboxed by the (boolean) cast.
	 */
	public static List<Column> createPartition(boolean account, boolean region, boolean year, boolean month,
			boolean day) {
		List<Column> partitionKeys = new ArrayList<>();

		Arrays.asList(new Object[][] { { account, "account" },
				{ region, "region" }, { year, "year" },
				{ month, "month" }, { day, "day" } }).forEach(arr -> {
					if ((boolean) arr[0]) {
						partitionKeys.add(new Column().withName((String) arr[1])
								.withType("string"));
					}
				});

		return partitionKeys;

	}

	/**
	 * Sends the inputs in slices of at most 100: 250 inputs become three calls covering 0-99,
	 * 100-199 and 200-249, and an empty list makes no call. Per-partition errors in the result are
	 * not read here, so callers see only exceptions thrown by the client.
	 */
	public static void glueBatchCreatePartition(AWSGlueClient glueClient, String dbName, String tableName,
			List<PartitionInput> partitionInputs) {
		int MAX_PARTITIONS_PER_REQUEST = 100;

		for (int i = 0; i < partitionInputs.size(); i += MAX_PARTITIONS_PER_REQUEST) {
			List<PartitionInput> currentBatch = partitionInputs.subList(i,
					Math.min(i + MAX_PARTITIONS_PER_REQUEST, partitionInputs.size()));

			BatchCreatePartitionRequest request = new BatchCreatePartitionRequest().withDatabaseName(dbName)
					.withTableName(tableName).withPartitionInputList(currentBatch);

			glueClient.batchCreatePartition(request);

		}

	}

	/**
	 * Appends to and returns the caller's list. When lastDays is positive, it adds one partition
	 * per day for the lastDays days before today, with today excluded, and ignores the year, month
	 * and day arguments. When lastDays is 0, it adds a single partition from the given values. A
	 * negative lastDays adds nothing.
	 */
	public static List<PartitionInput> createPartitionInputs(List<PartitionInput> partitionInputs,
			String s3LogLocation, String region, String year, String month, String day, int lastDays) {

		LocalDate currentDate = LocalDate.now();

		for (int i = 1; i <= lastDays; i++) {
			// Each day starts again from the base location; appending straight to s3LogLocation
			// would stack every earlier day's segments onto later paths.
			String s3LogLocationlocal = s3LogLocation;
			// With i starting at 1, lastDays 3 gives the dates one, two and three days before
			// today.
			LocalDate partitionDate = currentDate.minusDays(i);

			List<String> partitionValues = new ArrayList<>();
			if (region != null) {
				partitionValues.add(region);
				s3LogLocationlocal += region + "/";
			}

			// These assignments overwrite the parameters; the lastDays == 0 branch below never
			// runs after this loop has run, so the caller's values are not needed again.
			year = String.valueOf(partitionDate.getYear());
			// Month and day are zero-padded so the values and the path match two-digit folders,
			// for example month 3 becomes 03.
			month = String.format("%02d", partitionDate.getMonthValue());
			day = String.format("%02d", partitionDate.getDayOfMonth());

			partitionValues.add(year);
			s3LogLocationlocal += year + "/";

			partitionValues.add(month);
			s3LogLocationlocal += month + "/";

			partitionValues.add(day);
			s3LogLocationlocal += day + "/";

			Map<String, String> serdeParameters = new HashMap<>();
			serdeParameters.put("serialization.format", "1");
			SerDeInfo serDeInfo = new SerDeInfo().withSerializationLibrary("org.apache.hive.hcatalog.data.JsonSerDe")
					.withParameters(serdeParameters);

			// The location is the day's own folder, for example base + region/ + year/month/day/.
			// The empty bucket and skew fields, -1 buckets and the non-subdirectory flag give a
			// plain unbucketed layout.
			StorageDescriptor storageDescriptor = new StorageDescriptor().withLocation(s3LogLocationlocal)
					.withInputFormat("com.amazon.emr.cloudtrail.CloudTrailInputFormat").withOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat")
					.withSerdeInfo(serDeInfo).withBucketColumns(new ArrayList<>()).withParameters(new HashMap<>())
					.withSkewedInfo(new SkewedInfo().withSkewedColumnNames(new ArrayList<>())
							.withSkewedColumnValues(new ArrayList<>()).withSkewedColumnValueLocationMaps(new HashMap<>()))
					.withNumberOfBuckets(-1)
					.withStoredAsSubDirectories(false);

			PartitionInput partitionInput = new PartitionInput().withValues(partitionValues)
					.withStorageDescriptor(storageDescriptor);
			partitionInputs.add(partitionInput);
		}

		// A null region, year, month or day skips both its value and its path segment, which
		// shifts the position of every value after it.
		if (lastDays == 0) {
			List<String> partitionValues = new ArrayList<>();

			if (region != null) {
				partitionValues.add(region);
				// s3LogLocation is safe to modify here because no loop iteration ran and the
				// parameter is local to this call.
				s3LogLocation += region + "/";
			}

			if (year != null) {
				partitionValues.add(year);
				s3LogLocation += year + "/";
			}

			if (month != null) {
				// Integer.valueOf("3") formats to 03 and 12 stays 12; a non-numeric month throws
				// NumberFormatException. Year is used as given.
				String formattedMonth = String.format("%02d", Integer.valueOf(month));
				partitionValues.add(formattedMonth);
				s3LogLocation += formattedMonth + "/";
			}

			if (day != null) {
				String formattedDay = String.format("%02d", Integer.valueOf(day));
				partitionValues.add(formattedDay);
				s3LogLocation += formattedDay + "/";
			}

			Map<String, String> serdeParameters = new HashMap<>();
			serdeParameters.put("serialization.format", "1");
			SerDeInfo serDeInfo = new SerDeInfo().withSerializationLibrary("org.apache.hive.hcatalog.data.JsonSerDe")
					.withParameters(serdeParameters);

			StorageDescriptor storageDescriptor = new StorageDescriptor().withLocation(s3LogLocation)
					.withInputFormat("com.amazon.emr.cloudtrail.CloudTrailInputFormat").withOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat")
					.withSerdeInfo(serDeInfo).withBucketColumns(new ArrayList<>()).withParameters(new HashMap<>())
					.withSkewedInfo(new SkewedInfo().withSkewedColumnNames(new ArrayList<>())
							.withSkewedColumnValues(new ArrayList<>()).withSkewedColumnValueLocationMaps(new HashMap<>()))
					.withNumberOfBuckets(-1)
					.withStoredAsSubDirectories(false);

			PartitionInput partitionInput = new PartitionInput().withValues(partitionValues)
					.withStorageDescriptor(storageDescriptor);
			partitionInputs.add(partitionInput);
		}

		return partitionInputs;
	}

	/**
	 * Builds an EXTERNAL table classified as json whose data columns mirror CloudTrail record
	 * fields, read through the CloudTrail input format and the Hive JSON SerDe.
	 * trailBucketLocation is the table root, such as a path from cloudTrailLogLocation, and
	 * partition keys must not reuse any data column name.
	 */
	public static TableInput glueTableInput(String tableName, String trailBucketLocation,
			List<Column> partitionKeys) {
		TableInput tableInput = new TableInput().withName(tableName)
				.withTableType("EXTERNAL")
				.withParameters(Collections.singletonMap("classification", "json"))
				.withPartitionKeys(partitionKeys).withStorageDescriptor(new StorageDescriptor()
						.withColumns(Arrays.asList(new Column().withName("eventversion").withType("string"),
								new Column().withName("useridentity").withType(
										"struct<type:string,principalid:string,arn:string,accountid:string,invokedby:string,accesskeyid:string,userName:string,"
												+ "sessioncontext:struct<attributes:struct<mfaauthenticated:string,creationdate:string>,"
												+ "sessionissuer:struct<type:string,principalId:string,arn:string,accountId:string,userName:string>,"
												+ "ec2RoleDelivery:string,webIdFederationData:map<string,string>>>"),
								new Column().withName("eventtime").withType("string"),
								new Column().withName("eventsource").withType("string"),
								new Column().withName("eventname").withType("string"),
								new Column().withName("awsregion").withType("string"),
								new Column().withName("sourceipaddress").withType("string"),
								new Column().withName("useragent").withType("string"),
								new Column().withName("errorcode").withType("string"),
								new Column().withName("errormessage").withType("string"),
								new Column().withName("requestparameters").withType("string"),
								new Column().withName("responseelements").withType("string"),
								new Column().withName("additionaleventdata").withType("string"),
								new Column().withName("requestid").withType("string"),
								new Column().withName("eventid").withType("string"),
								new Column().withName("resources").withType("array<struct<arn:string,accountid:string,type:string>>"),
								new Column().withName("eventtype").withType("string"),
								new Column().withName("apiversion").withType("string"),
								new Column().withName("readonly").withType("string"),
								new Column().withName("recipientaccountid").withType("string"),
								new Column().withName("serviceeventdetails").withType("string"),
								new Column().withName("sharedeventid").withType("string"),
								new Column().withName("vpcendpointid").withType("string"),
								new Column().withName("eventCategory").withType("string"),
								new Column().withName("tlsDetails")
										.withType("struct<tlsVersion:string,cipherSuite:string,clientProvidedHostHeader:string>")))
						.withLocation(trailBucketLocation)
						.withInputFormat("com.amazon.emr.cloudtrail.CloudTrailInputFormat")
						.withOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat")
						.withSerdeInfo(
								new SerDeInfo().withSerializationLibrary("org.apache.hive.hcatalog.data.JsonSerDe")));
		return tableInput;
	}

	/**
	 * Reads partitions with one GetPartitions call, so only that first response is deleted, and
	 * removes them 25 per request: 60 partitions give batches of 25, 25 and 10. A table with no
	 * partitions causes no delete call.
	 */
	public static void glueBatchDeletePartition(AWSGlueClient awsGlueClient, String databaseName, String tableName) {

		int batchSize = 25;

		GetPartitionsRequest getPartitionsRequest = new GetPartitionsRequest().withDatabaseName(databaseName)
				.withTableName(tableName);

		GetPartitionsResult getPartitionsResult = awsGlueClient.getPartitions(getPartitionsRequest);
		List<Partition> partitions = getPartitionsResult.getPartitions();

		List<PartitionValueList> partitionValuesBatch = new ArrayList<>();

		for (Partition partition : partitions) {
			PartitionValueList partitionValueList = new PartitionValueList().withValues(partition.getValues());
			partitionValuesBatch.add(partitionValueList);

			// The batch is sent as soon as it fills and then cleared, so the next partition starts
			// a fresh batch.
			if (partitionValuesBatch.size() == batchSize) {
				deletePartitionBatch(awsGlueClient, databaseName, tableName, partitionValuesBatch);
				partitionValuesBatch.clear();
			}
		}

		// Sends the final partial batch that the loop left behind.
		if (!partitionValuesBatch.isEmpty()) {
			deletePartitionBatch(awsGlueClient, databaseName, tableName, partitionValuesBatch);
		}
	}

	/**
	 * Sends one BatchDeletePartition request; its result is not inspected, and only client
	 * exceptions reach the caller.
	 */
	private static void deletePartitionBatch(AWSGlueClient glueClient, String databaseName, String tableName,
			List<PartitionValueList> partitionValuesBatch) {

		BatchDeletePartitionRequest batchDeletePartitionRequest = new BatchDeletePartitionRequest()
				.withDatabaseName(databaseName).withTableName(tableName).withPartitionsToDelete(partitionValuesBatch);
		glueClient.batchDeletePartition(batchDeletePartitionRequest);
	}

}
