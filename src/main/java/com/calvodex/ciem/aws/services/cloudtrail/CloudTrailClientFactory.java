package com.calvodex.ciem.aws.services.cloudtrail;

import com.amazonaws.services.cloudtrail.AWSCloudTrail;
import com.amazonaws.services.cloudtrail.model.DescribeTrailsRequest;
import com.amazonaws.services.cloudtrail.model.DescribeTrailsResult;
import com.amazonaws.services.cloudtrail.model.GetTrailStatusRequest;
import com.amazonaws.services.cloudtrail.model.GetTrailStatusResult;
import com.amazonaws.services.cloudtrail.model.Trail;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudTrailClientFactory {
	private static Logger logger = Logger.getLogger(CloudTrailClientFactory.class.getName());
	/**
	 * Any exception, including one from getTrail, is logged at FINE without its details and
	 * becomes a null return, so callers must check for null.
	 */
	public static String getS3BucketNameWithPrefix(AWSCloudTrail awsCloudTrail, String cloudtrailName, String orgUnitId,
			String accountId) {
		try {
			Trail trail = getTrail(awsCloudTrail, cloudtrailName);
			String s3Bucket = trail.getS3BucketName();
			String prefix = trail.getS3KeyPrefix();
			return cloudTrailLogLocation(s3Bucket, prefix, orgUnitId, accountId);
		} catch (Exception e) {
			logger.log(Level.FINE,"Error getting S3 Bucket Name");
			return null;
		}
	}

	/**
	 * Makes one unfiltered DescribeTrails call and returns the trail names in response order.
	 */
	public ArrayList<String> getTrailList(AWSCloudTrail cloudTrail) {
		ArrayList<String> trailNames = new ArrayList<>();
		DescribeTrailsRequest request = new DescribeTrailsRequest();
		DescribeTrailsResult result = cloudTrail.describeTrails(request);
		for (Trail trail : result.getTrailList()) {
			trailNames.add(trail.getName());
		}
		return trailNames;
	}

	/**
	 * Returns the first trail in the response; if that list is empty, get(0) throws
	 * IndexOutOfBoundsException to the caller.
	 */
	public static Trail getTrail(AWSCloudTrail cloudTrail, String name) {
		DescribeTrailsRequest request = new DescribeTrailsRequest().withTrailNameList(name);
		DescribeTrailsResult result = cloudTrail.describeTrails(request);
		return result.getTrailList().get(0);
	}

	/**
	 * Any failure is logged at FINE and yields null instead of an exception.
	 */
	public static GetTrailStatusResult getTrailStatus(AWSCloudTrail cloudTrail, String name) {
		try {
			GetTrailStatusRequest request = new GetTrailStatusRequest().withName(name);
			return cloudTrail.getTrailStatus(request);
		} catch (Exception e) {
			logger.log(Level.FINE,"Error getting Amazon CloudTrail Status");
			return null;
		}
	}

	public static String cloudTrailLogLocation(String bucketName, String prefixName, String orgUnitId,
			String accountId) {
		String s3LogLocation = "s3://" + bucketName + "/";

		if (prefixName != null) {
			s3LogLocation += (prefixName + "/");
		}

		s3LogLocation += "AWSLogs/";

		if (orgUnitId != null) {
			s3LogLocation += (orgUnitId + "/");
		}

		if (accountId != null) {
			s3LogLocation += (accountId + "/");
		}

		s3LogLocation += "CloudTrail/";
		return s3LogLocation;
	}

}
