/*
 * Validates a set of AWS account settings before they are accepted, and reports the outcome by
 * filling in a caller-supplied JSON object. It first checks internet reachability and server
 * permission. It then builds IAM, Athena, CloudTrail and S3 clients straight from the supplied key
 * pair, and runs checks in a fixed order: account id, Athena workgroup, trail existence, trail
 * logging, the trail's bucket, and the S3 query-result location. The first failing check sets
 * status false with a message and ends the method. Names of the verified resources are added to
 * the JSON as each check passes.
 */
package com.calvodex.ciem.aws;

import com.adventnet.i18n.I18N;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.athena.AmazonAthena;
import com.amazonaws.services.athena.AmazonAthenaClientBuilder;
import com.amazonaws.services.athena.model.GetWorkGroupRequest;
import com.amazonaws.services.athena.model.GetWorkGroupResult;
import com.amazonaws.services.athena.model.InvalidRequestException;
import com.amazonaws.services.cloudtrail.AWSCloudTrail;
import com.amazonaws.services.cloudtrail.AWSCloudTrailClientBuilder;
import com.amazonaws.services.cloudtrail.model.GetTrailRequest;
import com.amazonaws.services.cloudtrail.model.GetTrailResult;
import com.amazonaws.services.cloudtrail.model.TrailNotFoundException;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.calvodex.ciem.CloudEntitlementsHandler;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.aws.services.cloudtrail.CloudTrailClientFactory;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class CheckAWSResources {
    /**
     * The caller reads the result from responseJSON rather than from a return value. Exceptions
     * other than the ones caught here, such as those from the trail lookups, escape through the
     * declared throws clause.
     */
    public static void checkResources(JSONObject responseJSON,String accountName,String account_id, String region,
									  String multiSelectRegion, String awsAccessKeyId, String awsSecretAccessKey, String workgroupName, String trailName, String s3Location) throws Exception {
        Boolean internetAccess=false;
        Boolean isServerAccessAllowed=false;
        // Success is written first. Each failing path overwrites both keys, so status true is left
        // only when every check passes.
        responseJSON.put("status", true);
        responseJSON.put("message", "Success");

        // An exception from either connectivity check counts as a failed internet check. That path
        // returns without writing the audit entry that the unreachable branch below records.
        try{
            internetAccess = CloudEntitlementsHandler.isInternetAccessible();
            isServerAccessAllowed=CloudEntitlementsHandler.isAccessAllowed();
        }catch (Exception e){
            responseJSON.put("status", false);
            responseJSON.put("message", "Check Your Internet Connection!");
            return;
        }

        if(internetAccess){
            if(isServerAccessAllowed){
                try{

                    // The clients are built directly from the given keys and region, without
                    // stored credentials or a proxy configuration. This lets the account be
                    // validated before it is saved.
                    AWSCredentials awsCreds = new BasicAWSCredentials(awsAccessKeyId, awsSecretAccessKey);
                    AmazonIdentityManagement iamClient = AmazonIdentityManagementClientBuilder.standard()
                            .withRegion(region)
                            .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                            .build();
                    AmazonAthenaClientBuilder clientBuilder = AmazonAthenaClientBuilder.standard().withRegion(region)
                            .withCredentials(new AWSStaticCredentialsProvider(awsCreds));
                    AmazonAthena athenaClient = clientBuilder.build();
                    AWSCloudTrail cloudTrailClient = AWSCloudTrailClientBuilder.standard()
                            .withRegion(region)
                            .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                            .build();
                    AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
                            .withRegion(region)
                            .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                            .build();
                    try {
                        GetUserRequest getUserRequest = new GetUserRequest();
                        GetUserResult getUserResponse = iamClient.getUser(getUserRequest);
                        String userArn = getUserResponse.getUser().getArn();
                        // The ARN colon layout is partition-service-region-account. For example,
                        // arn:aws:iam::123456789012:user/admin splits into arn, aws, iam, an empty
                        // region, 123456789012 and user/admin, so index 4 gives the account id.
                        String accountId = userArn.split(":")[4];
                        // The comparison ignores case. On a mismatch, nothing has been checked
                        // beyond the caller's identity.
                        if(accountId.equalsIgnoreCase(account_id)){
                            responseJSON.put("AWS Account ID", accountId);
                        }else{
                            responseJSON.put("status", false);
                            responseJSON.put("message", "Wrong Account ID");
                            return;
                        }
                    } catch (NoSuchEntityException e) {
                        responseJSON.put("status", false);
                        responseJSON.put("message", "Error fetching AWS Account ID: " + e.getErrorMessage());
                        return;
                    }
                    try {
                        // A missing workgroup is caught as InvalidRequestException. Other Athena
                        // service errors reach the outer AmazonServiceException handler and get a
                        // credentials message instead.
                        GetWorkGroupRequest workGroupRequest = new GetWorkGroupRequest().withWorkGroup(workgroupName);
                        GetWorkGroupResult workGroupResponse = athenaClient.getWorkGroup(workGroupRequest);
                        responseJSON.put("Athena Workgroup", workGroupResponse.getWorkGroup().getName());
                    } catch (InvalidRequestException e) {
                        responseJSON.put("status", false);
                        responseJSON.put("message", "Athena Workgroup not found: " + e.getErrorMessage());
                        return;
                    }

                    try {
                        GetTrailRequest trailRequest = new GetTrailRequest().withName(trailName);
                        GetTrailResult trailResponse = cloudTrailClient.getTrail(trailRequest);
                        responseJSON.put("CloudTrail", trailResponse.getTrail().getName());
                    } catch (TrailNotFoundException e) {
                        responseJSON.put("status", false);
                        responseJSON.put("message", "CloudTrail not found: " + e.getErrorMessage());
                        return;
                    }

                    // Both trail lookups call the factory again with the same trail name. getTrail
                    // above only proves that the trail exists; this call confirms it is currently
                    // recording events.
                    boolean isLogging = CloudTrailClientFactory.getTrailStatus(cloudTrailClient,trailName).isLogging();
                    if(!isLogging){
                        responseJSON.put("status", false);
                        responseJSON.put("message", "CloudTrail logging is disabled");
                        return;
                    }

                    // This checks the bucket the trail delivers logs to, which may differ from the
                    // Athena result bucket parsed from s3Location below.
                    String s3Name = CloudTrailClientFactory.getTrail(cloudTrailClient,trailName).getS3BucketName();
                    boolean bucketStatus = s3Client.doesBucketExistV2(s3Name);
                    if(!bucketStatus){
                        responseJSON.put("status", false);
                        responseJSON.put("message", "Bucket doesn't exist");
                        return;
                    }

                    String bucketName = "";
                    String prefix = "";

                    try {
                        URI s3Uri = new URI(s3Location);
                        bucketName = s3Uri.getHost();
                        prefix = s3Uri.getPath();
                        if (prefix.startsWith("/")) {
                            prefix = prefix.substring(1);
                        }
                    } catch (URISyntaxException e) {
                        responseJSON.put("status", false);
                        responseJSON.put("message", "Invalid S3 Location URI: " + e.getMessage());
                        return;
                    }
                    try {
                        HeadBucketRequest headBucketRequest = new HeadBucketRequest(bucketName);
                        // headBucket fails with a service exception when the bucket is missing or
                        // inaccessible, so the listing below only runs on a reachable bucket.
                        s3Client.headBucket(headBucketRequest);
                        ListObjectsV2Request listObjectsV2Request = new ListObjectsV2Request()
                                .withBucketName(bucketName)
                                .withPrefix(prefix)
                                .withMaxKeys(1);
                        ListObjectsV2Result listObjectsV2Result = s3Client.listObjectsV2(listObjectsV2Request);
                        // Only one key is requested, which is enough to show that at least one
                        // object exists under the prefix. An empty prefix therefore fails, even if
                        // the bucket exists.
                        if (listObjectsV2Result.getKeyCount() > 0) {
                            responseJSON.put("S3 Query Result Location", bucketName + "/" + prefix);
                        } else {
                            responseJSON.put("status", false);
                            responseJSON.put("message", "S3 prefix not found or empty: " + bucketName + "/" + prefix);
                            return;
                        }
                    } catch (AmazonServiceException e) {
                        // The catch order matters: AmazonServiceException extends
                        // AmazonClientException, so service errors must be caught first to keep
                        // their separate message.
                        responseJSON.put("status", false);
                        responseJSON.put("message", "Error checking S3 Bucket or prefix: " + e.getErrorMessage());
                        return;
                    } catch (AmazonClientException ace) {
                        responseJSON.put("status", false);
                        responseJSON.put("message", "Couldn't connect to S3: " + ace.getMessage());
                        return;
                    }catch (Exception e) {
                        responseJSON.put("status", false);
                        responseJSON.put("message", "Couldn't connect to S3: " + e.getMessage());
                        return;
                    }

                } catch (AmazonServiceException ase) {
                    responseJSON.put("status", false);
                    // HTTP 407 means the request needed proxy authentication. That case gets its
                    // own localized message, and every other service error, including access
                    // denied, gets the generic credentials message.
                    if(ase.getStatusCode()==407){
                        responseJSON.put("message", I18N.getMsg("ciem.awsdiscovery.credentials"));
                    }
                    else{
                        responseJSON.put("message", I18N.getMsg("ciem.awsdiscovery.credentials1"));
                    }
                } catch (AmazonClientException ace) {
                    responseJSON.put("status", false);
                    responseJSON.put("message", "Couldn't connect to AWS service.");
                    return;
                }
            }else{
                responseJSON.put("status", false);
                responseJSON.put("message", "Action Resticted in this server");
                return;
            }

        }else{
            // An audit record of the failed account addition is written only here, when the
            // internet check returned false without throwing.
            CIEMAudit.getInstance().addCIEMAudit(accountName,null, CIEMAuditConstant.AuditActions.AccountAdditionFailed ,I18N.getMsg("java.ciem.audit.InternerAccess_failed"));
            responseJSON.put("status", false);
            responseJSON.put("message", "Check Your Internet Connection!");
            return;
        }
    }
    public static void main(String[] args) {
        JSONObject responseJSON = new JSONObject();

    }
}
