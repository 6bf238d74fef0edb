/*
 * Reads the stored AWS IAM inventory of one cloud account (users, groups, roles and policies) and
 * returns it as JSON arrays. It syncs each IAM user's sign-in and credential details from the IAM
 * API into local tables. It folds recorded access events for one ARN into caller-supplied maps and
 * sets of used actions. It also builds IAM clients and parses ARNs. The read methods first turn
 * the cloud account id into the CIEM_AWS_AUTH UID and then filter by that UID. The sync methods
 * take a client from getAWSIAMClient and a local user UID; each inserts or updates one row per
 * item, commits it at once, and logs any failure at INFO without rethrowing.
 */
package com.calvodex.ciem.aws.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.AccessKeyLastUsed;
import com.amazonaws.services.identitymanagement.model.AccessKeyMetadata;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedRequest;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedResult;
import com.amazonaws.services.identitymanagement.model.GetLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysResult;
import com.amazonaws.services.identitymanagement.model.ListMFADevicesRequest;
import com.amazonaws.services.identitymanagement.model.ListMFADevicesResult;
import com.amazonaws.services.identitymanagement.model.ListSSHPublicKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListSSHPublicKeysResult;
import com.amazonaws.services.identitymanagement.model.ListSigningCertificatesRequest;
import com.amazonaws.services.identitymanagement.model.ListSigningCertificatesResult;
import com.amazonaws.services.identitymanagement.model.MFADevice;
import com.amazonaws.services.identitymanagement.model.SSHPublicKeyMetadata;
import com.amazonaws.services.identitymanagement.model.SigningCertificate;
import com.calvodex.ciem.aws.general.AWSIAMPolicyExtractor;
import com.calvodex.ciem.aws.general.AWSPolicyEditorConfiguration;
import com.calvodex.ciem.aws.general.AWSServiceMatcher;
import com.calvodex.ciem.aws.services.AwsServices;
import com.calvodex.ciem.configuration.ConfigurationManager;
import com.calvodex.ciem.proxy.AWSProxySetup;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; the only static state is the logger set up in the static
 * block below.
 */
public class AWSAPIUtils {
  
	/**
	 * Assigned in the static initializer, after the policy editor configuration has been
	 * initialised.
	 */
	private static Logger log  ;

  static{
	  // Runs once, when the class is first used, so the policy editor configuration is ready
	  // before getAccessMapData consults the service matcher and policy extractor.
	  AWSPolicyEditorConfiguration.init();
	  log =  Logger.getLogger(AWSAPIUtils.class.getName()) ;
  }
	
	
	/**
	 * Wraps the entity-count object for one account in a one-element array; userId is accepted but
	 * not read here.
	 */
	public static JSONArray getDashBoard(Long authid,Long userId) throws Exception {
		JSONArray result = new JSONArray();
		Long aws_auth_uid=null;
		if(authid != null) {
			// Resolves the cloud account id to the CIEM_AWS_AUTH UID by reading UID from the first
			// matching auth row; getUser, getGroup, getRole and getPolicie repeat the same lookup.
			aws_auth_uid = (Long) CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", new Criteria(Column.getColumn("CIEM_AWS_AUTH", "CLOUD_ACCOUNTS_UID"), authid, QueryConstants.EQUAL)).getRow("CIEM_AWS_AUTH").get("UID");
			}
		// When authid is null, aws_auth_uid stays null and is passed on unchanged.
		JSONObject entityCount = AWSDashBoardUtils.entityCountWithAwsAuthUid(aws_auth_uid);
		result.put(entityCount);
		return result;
	}
	
	/**
	 * Same account resolution as getDashBoard, but returns the single tile chosen by tileId,
	 * wrapped in a one-element array.
	 */
	public static JSONArray getDashBoardTile(Long authid,Long userId,int tileId) throws Exception {
		JSONArray result = new JSONArray();
		Long aws_auth_uid=null;
		if(authid != null) {
			aws_auth_uid = (Long) CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", new Criteria(Column.getColumn("CIEM_AWS_AUTH", "CLOUD_ACCOUNTS_UID"), authid, QueryConstants.EQUAL)).getRow("CIEM_AWS_AUTH").get("UID");
			}
		JSONObject entityCount = AWSDashBoardUtils.getDashBoardTile(aws_auth_uid,tileId);
		result.put(entityCount);
		return result;
	}
	
    /**
     * Lists every stored IAM user of the account with uid, userName, arn and awsUserId. It runs
     * one extra join query per user to attach the groups that user belongs to.
     */
    public static JSONArray getUser(Long authid, Long userId) throws Exception {
        JSONArray result = new JSONArray();
        Long aws_auth_uid = null;
        if (authid != null) {
            aws_auth_uid = (Long) CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", new Criteria(Column.getColumn("CIEM_AWS_AUTH", "CLOUD_ACCOUNTS_UID"), authid, QueryConstants.EQUAL)).getRow("CIEM_AWS_AUTH").get("UID");
        }

        // One row per IAM user recorded for this auth UID; when none match, the table is absent
        // and an empty array is returned.
        DataObject userDetails = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL));
        if (userDetails.containsTable("CIEM_AWS_IAM_USER")) {
            Iterator itr = userDetails.getRows("CIEM_AWS_IAM_USER");
            while (itr.hasNext()) {
                JSONObject jObj = new JSONObject();
                Row row = (Row) itr.next();
                Long uid = (Long) row.get("UID");
                String userName = (String) row.get("USERNAME");
                String awsUserID = (String) row.get("USER_ID");
                String uArn = (String) row.get("ARN");
                jObj.put("uid", uid);
                jObj.put("userName", userName);
                jObj.put("arn", uArn);
                jObj.put("awsUserId", awsUserID);

                // Inner-joins groups to the user-group map, so only groups with a mapping row for
                // this user's UID are returned.
                SelectQueryImpl query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_GROUP"));
                query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_GROUP", "*"));
                query.addJoin(new Join("CIEM_AWS_IAM_GROUP", "CIEM_AWS_IAM_USER_GROUP_MAP", new String[] { "UID" }, new String[] { "AWS_IAM_GROUP_UID" }, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_USER_UID"), uid, QueryConstants.EQUAL));

                DataObject dob = CIEMLookupUtil.getPersistence().get(query);

                // awsUserGroupCount and awsUserGroupDetails are added only when the user has at
                // least one group, so a user with no groups has neither key.
                if (dob.containsTable("CIEM_AWS_IAM_GROUP")) {
                    JSONArray userGroupresult = new JSONArray();
                    Iterator itr1 = dob.getRows("CIEM_AWS_IAM_GROUP");

                    int groupCount = 0;

                    while (itr1.hasNext()) {
                        groupCount++;

                        JSONObject userGroupjObj = new JSONObject();
                        Row userGrouprow = (Row) itr1.next();
                        String groupId = (String) userGrouprow.get("GROUP_ID");
                        String groupName = (String) userGrouprow.get("GROUP_NAME");
                        String gArn = (String) userGrouprow.get("ARN");
                        userGroupjObj.put("groupId", groupId);
                        userGroupjObj.put("groupName", groupName);
                        userGroupjObj.put("gArn", gArn);
                        userGroupresult.put(userGroupjObj);
                    }

                    // The count is taken while iterating, so it always equals the length of
                    // awsUserGroupDetails; for example, two mapped groups give 2 and a two-element
                    // array.
                    jObj.put("awsUserGroupCount", groupCount);
                    jObj.put("awsUserGroupDetails", userGroupresult);
                }

                result.put(jObj);
            }
        }

        return result;
    }
	
    /**
     * Mirror of getUser from the group side: lists each stored group with gUid, groupId, groupName
     * and gArn, plus its member users found through one join query per group.
     */
    public static JSONArray getGroup(Long authid, Long userId) throws Exception {
        JSONArray result = new JSONArray();
        Long aws_auth_uid = null;
        if (authid != null) {
            aws_auth_uid = (Long) CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", new Criteria(Column.getColumn("CIEM_AWS_AUTH", "CLOUD_ACCOUNTS_UID"), authid, QueryConstants.EQUAL)).getRow("CIEM_AWS_AUTH").get("UID");
        }

        DataObject groupDetails = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP", new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL));
        if (groupDetails.containsTable("CIEM_AWS_IAM_GROUP")) {
            Iterator itr = groupDetails.getRows("CIEM_AWS_IAM_GROUP");
            while (itr.hasNext()) {
                JSONObject jObj = new JSONObject();
                Row row = (Row) itr.next();
                Long gUid = (Long) row.get("UID");
                String groupId = (String) row.get("GROUP_ID");
                String groupName = (String) row.get("GROUP_NAME");
                String gArn = (String) row.get("ARN");

                jObj.put("gUid", gUid);
                jObj.put("groupId", groupId);
                jObj.put("groupName", groupName);
                jObj.put("gArn", gArn);

                // Inner-joins users to the user-group map on the group UID, so only users mapped
                // to this group come back.
                SelectQueryImpl query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_USER"));
                query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_USER", "*"));
                query.addJoin(new Join("CIEM_AWS_IAM_USER", "CIEM_AWS_IAM_USER_GROUP_MAP", new String[] { "UID" }, new String[] { "AWS_IAM_USER_UID" }, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_GROUP_UID"), gUid, QueryConstants.EQUAL));

                DataObject dob = CIEMLookupUtil.getPersistence().get(query);

                // A group with no members gets neither awsUserTotalCountInGroup nor
                // awsUserDetails.
                if (dob.containsTable("CIEM_AWS_IAM_USER")) {
                    JSONArray userResult = new JSONArray();
                    Iterator itr1 = dob.getRows("CIEM_AWS_IAM_USER");

                    int userCount = 0;

                    while (itr1.hasNext()) {
                        userCount++;

                        JSONObject userGroupjObj = new JSONObject();
                        Row userGrouprow = (Row) itr1.next();
                        String awsUserId = (String) userGrouprow.get("USER_ID");
                        String userName = (String) userGrouprow.get("USERNAME");
                        String uArn = (String) userGrouprow.get("ARN");
                        userGroupjObj.put("awsUserId", awsUserId);
                        userGroupjObj.put("userName", userName);
                        userGroupjObj.put("uArn", uArn);
                        userResult.put(userGroupjObj);
                    }

                    jObj.put("awsUserTotalCountInGroup", userCount);
                    jObj.put("awsUserDetails", userResult);
                }

                result.put(jObj);
            }
        }

        return result;
    }//end group

	
	/**
	 * Lists the stored roles of the account as rUid, roleId, roleName and rArn; unlike users and
	 * groups, no related rows are attached.
	 */
	public static JSONArray getRole(Long authid,Long userId) throws Exception {
		JSONArray result = new JSONArray();
		Long aws_auth_uid=null;
		if(authid != null) {
			aws_auth_uid = (Long) CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", new Criteria(Column.getColumn("CIEM_AWS_AUTH", "CLOUD_ACCOUNTS_UID"), authid, QueryConstants.EQUAL)).getRow("CIEM_AWS_AUTH").get("UID");
			}
		DataObject roleDetails = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE", new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL));
		if(roleDetails.containsTable("CIEM_AWS_IAM_ROLE")){
             Iterator itr = roleDetails.getRows("CIEM_AWS_IAM_ROLE");
             while(itr.hasNext()){
            	 JSONObject jObj = new JSONObject();	 
            	 Row row = (Row)itr.next();
            	 Long rUid = (Long)row.get("UID");
            	 String roleId = (String)row.get("ROLE_ID");
            	 String roleName = (String)row.get("ROLE_NAME");
            	 String rArn = (String)row.get("ARN");
            	 
            	 jObj.put("rUid",rUid);
            	 jObj.put("roleId",roleId);
            	 jObj.put("roleName", roleName);
            	 jObj.put("rArn", rArn);
            	 result.put(jObj);
             }
		}
		return result;
	}
	
	/**
	 * Lists the stored policies of the account as pUid, policyId, policyName and pArn, read from
	 * the CIEM_AWS_IAM_POLICIE table.
	 */
	public static JSONArray getPolicie(Long authid,Long userId) throws Exception {
		JSONArray result = new JSONArray();
		Long aws_auth_uid=null;
		if(authid != null) {
			aws_auth_uid = (Long) CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", new Criteria(Column.getColumn("CIEM_AWS_AUTH", "CLOUD_ACCOUNTS_UID"), authid, QueryConstants.EQUAL)).getRow("CIEM_AWS_AUTH").get("UID");
			}
		DataObject policyDetails = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_POLICIE", new Criteria(Column.getColumn("CIEM_AWS_IAM_POLICIE", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL));
		if(policyDetails.containsTable("CIEM_AWS_IAM_POLICIE")){
             Iterator itr = policyDetails.getRows("CIEM_AWS_IAM_POLICIE");
             while(itr.hasNext()){
            	 JSONObject jObj = new JSONObject();	 
            	 Row row = (Row)itr.next();
            	 Long pUid = (Long)row.get("UID");
            	 String policyId = (String)row.get("POLICY_ID");
            	 String policyName = (String)row.get("POLICY_NAME");
            	 String pArn = (String)row.get("ARN");
            	 
            	 jObj.put("pUid",pUid);
            	 jObj.put("policyId",policyId);
            	 jObj.put("policyName", policyName);
            	 jObj.put("pArn", pArn);
            	 result.put(jObj);
             }
		}
		return result;
	}
	
	/**
	 * Records the time the user last signed in with a password, keyed by the local user UID. Any
	 * failure is logged and swallowed, so nothing is written for that user.
	 */
	public static void awsIAMLoginProfile(AmazonIdentityManagement amazonIdentityManagement,Long uUid,String userName) throws Exception{
		try{
			GetLoginProfileRequest loginPR =  new GetLoginProfileRequest().withUserName(userName);
			// The result is discarded; the call acts as a check. When the user has no console
			// password, the IAM API raises an error, the catch below takes over, and no console
			// row is written.
			amazonIdentityManagement.getLoginProfile(loginPR);
			GetUserRequest getUserRequest = new GetUserRequest().withUserName(userName);
			GetUserResult getUserResult = amazonIdentityManagement.getUser(getUserRequest);
			// The date comes from GetUser, not from the login profile; a null value fails at
			// getTime below and ends in the catch.
			Date passwordLastUsed = getUserResult.getUser().getPasswordLastUsed();
			DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER_CONSOLE", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_CONSOLE", "AWS_IAM_USER_UID"), uUid, QueryConstants.EQUAL));
			// Upsert on the user UID: the first existing console row is updated; otherwise a new
			// row is added. There is at most one write per call.
			if(dobj.containsTable("CIEM_AWS_IAM_USER_CONSOLE")){
				Row row = dobj.getFirstRow("CIEM_AWS_IAM_USER_CONSOLE");
				row.set("LAST_LOGIN_DATE", new Timestamp(passwordLastUsed.getTime()));
				dobj.updateRow(row);
			}else{
				Row row = new Row("CIEM_AWS_IAM_USER_CONSOLE");
				row.set("AWS_IAM_USER_UID", uUid);
				row.set("LAST_LOGIN_DATE", new Timestamp(passwordLastUsed.getTime()));
				dobj.addRow(row);
			}
			// Commits the updated or added row for this user.
			CIEMLookupUtil.updateDO(dobj);
		}catch(Exception exp){
			log.log(Level.INFO, "syncUserSecurityCredentials awsIAMLoginProfile\t", exp.getMessage());
		}
	}
	
	/**
	 * Stores one MFA row per device listed for the user, keyed by user UID plus the device serial
	 * number, with the enable date in CREATE_ON.
	 */
	public static void awsIAMMFADevices(AmazonIdentityManagement amazonIdentityManagement,Long uUid,String userName) throws Exception{
		try{
			ListMFADevicesRequest mfaDR = new ListMFADevicesRequest().withUserName(userName);
			ListMFADevicesResult mfaR = amazonIdentityManagement.listMFADevices(mfaDR);
			List<MFADevice> mfaDevices = mfaR.getMFADevices();
			for(MFADevice mfaDevice:mfaDevices){
				String serialNumber = mfaDevice.getSerialNumber();
				Date enableDate = mfaDevice.getEnableDate();
				
					// Matches on both the user UID and the serial number, so a device seen again
					// updates its row instead of adding a duplicate.
					DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER_MFA", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_MFA", "AWS_IAM_USER_UID"), uUid, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_MFA", "IDENTIFIER"), serialNumber, QueryConstants.EQUAL)));
					if(dobj.containsTable("CIEM_AWS_IAM_USER_MFA")){
						Row row  = dobj.getFirstRow("CIEM_AWS_IAM_USER_MFA");
						row.set("CREATE_ON", new Timestamp(enableDate.getTime()));
						dobj.updateRow(row);
					}else{
						Row row = new Row("CIEM_AWS_IAM_USER_MFA");
						row.set("AWS_IAM_USER_UID", uUid);
						row.set("IDENTIFIER", serialNumber);
						row.set("CREATE_ON", new Timestamp(enableDate.getTime()));
						dobj.addRow(row);
					}
					// Commits per device, so if a later device fails, the devices already handled
					// stay saved.
					CIEMLookupUtil.updateDO(dobj);
			}
		}catch(Exception exp){
			log.log(Level.INFO, "syncUserSecurityCredentials awsIAMMFADevices", exp.getMessage());
		}
	}
	
	/**
	 * Writes one row per access key, keyed by the user UID and the access key id, with one extra
	 * API call per key for last-use data. A never-used key is stored without a last-used date. A
	 * key that throws stops the loop. Keys handled before it are already committed.
	 */
	public static void awsIAMAccessKeys(AmazonIdentityManagement amazonIdentityManagement,Long uUid,String userName) throws Exception{
		// Any error from listing, from the per-key last-used call or from persistence is caught
		// below and logged at INFO; the method then returns normally.
		try{
			ListAccessKeysRequest akRq = new ListAccessKeysRequest().withUserName(userName);
			ListAccessKeysResult akR = amazonIdentityManagement.listAccessKeys(akRq);
			List<AccessKeyMetadata> accessKeyMetadata = akR.getAccessKeyMetadata();
			for(AccessKeyMetadata accessKey:accessKeyMetadata){
				String accessKeyId = accessKey.getAccessKeyId();
				String status = accessKey.getStatus();
				Date createDate = accessKey.getCreateDate();
				
				GetAccessKeyLastUsedRequest akluRq = new GetAccessKeyLastUsedRequest().withAccessKeyId(accessKeyId);
				// A second API round trip for each key, so a user with two keys costs three IAM
				// calls in total.
				GetAccessKeyLastUsedResult akluRe = amazonIdentityManagement.getAccessKeyLastUsed(akluRq);
				AccessKeyLastUsed accessKeyLastUsed = akluRe.getAccessKeyLastUsed();
				Date lastUsedDate = accessKeyLastUsed.getLastUsedDate();
				String region = accessKeyLastUsed.getRegion();
				String serviceName = accessKeyLastUsed.getServiceName();
				
				DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER_ACCESS_KEY", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_ACCESS_KEY", "AWS_IAM_USER_UID"), uUid, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_ACCESS_KEY", "ACCESSKEY_ID"), accessKeyId, QueryConstants.EQUAL)));
				if(dobj.containsTable("CIEM_AWS_IAM_USER_ACCESS_KEY")){
						Row row = dobj.getFirstRow("CIEM_AWS_IAM_USER_ACCESS_KEY");
						// Only the status "Active" is stored as true.
						row.set("STATUS", "Active".equals(status));
						row.set("CREATED_ON", new Timestamp(createDate.getTime()));
						// Region and service are stored exactly as returned, so for a never-used
						// key they may be null along with LAST_USED.
						row.set("LAST_USED", lastUsedDate == null ? null : new Timestamp(lastUsedDate.getTime()));
						row.set("LAST_USED_REGION", region);
						row.set("LAST_USED_SERVICE", serviceName);
						dobj.updateRow(row);
				}else{
						Row row = new Row("CIEM_AWS_IAM_USER_ACCESS_KEY");
						row.set("AWS_IAM_USER_UID", uUid);
						row.set("ACCESSKEY_ID", accessKeyId);
						row.set("STATUS", "Active".equals(status));
						row.set("CREATED_ON",new Timestamp(createDate.getTime()));
						row.set("LAST_USED", lastUsedDate == null ? null : new Timestamp(lastUsedDate.getTime()));
						row.set("LAST_USED_REGION", region);
						row.set("LAST_USED_SERVICE", serviceName);
						dobj.addRow(row);
				}
				// Commits inside the loop, once per key.
				CIEMLookupUtil.updateDO(dobj);
				
				
			}
		}catch(Exception exp){
			log.log(Level.INFO, "syncUserSecurityCredentials awsIAMAccessKeys", exp.getMessage());
		}
	}
	
	/**
	 * Upserts one row per SSH public key of the user, keyed by user UID plus the SSH key id. It
	 * stores the upload time and whether the status is Active.
	 */
	public static void awsIAMSSHPublicKeys(AmazonIdentityManagement amazonIdentityManagement,Long uUid,String userName) throws Exception{
		try{
			ListSSHPublicKeysRequest sshPKRq = new ListSSHPublicKeysRequest().withUserName(userName);
			ListSSHPublicKeysResult sshPKRe = amazonIdentityManagement.listSSHPublicKeys(sshPKRq);
			List<SSHPublicKeyMetadata> sSHPublicKeys = sshPKRe.getSSHPublicKeys();
			for(SSHPublicKeyMetadata sshPublicKey:sSHPublicKeys){
				String sSHPublicKeyId = sshPublicKey.getSSHPublicKeyId();
				String status = sshPublicKey.getStatus();
				Date uploadDate = sshPublicKey.getUploadDate();
				
				DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER_SSH_KEY", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_SSH_KEY", "AWS_IAM_USER_UID"), uUid, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_SSH_KEY", "SSH_KEY_ID"), sSHPublicKeyId, QueryConstants.EQUAL)));
				if(dobj.containsTable("CIEM_AWS_IAM_USER_SSH_KEY")){
						Row row = dobj.getFirstRow("CIEM_AWS_IAM_USER_SSH_KEY");
						// UPLOADED is stored as java.sql.Time built from the epoch milliseconds,
						// unlike the Timestamp columns used by the other credential tables.
						row.set("UPLOADED", new Time(uploadDate.getTime()));
						row.set("STATUS", "Active".equals(status));
						dobj.updateRow(row);
				}else{
						Row row = new Row("CIEM_AWS_IAM_USER_SSH_KEY");
						row.set("AWS_IAM_USER_UID", uUid);
						row.set("SSH_KEY_ID", sSHPublicKeyId);
						row.set("UPLOADED", new Time(uploadDate.getTime()));
						row.set("STATUS", "Active".equals(status));
						dobj.addRow(row);
				}
				CIEMLookupUtil.updateDO(dobj);
			}
		}catch(Exception exp){
			log.log(Level.INFO, "syncUserSecurityCredentials awsIAMSSHPublicKeys", exp.getMessage());
		}
	}
	
	/**
	 * Upserts one row per signing certificate of the user, keyed by user UID plus the certificate
	 * id, with the upload date and an Active flag.
	 */
	public static void awsIAMSigningCertificates(AmazonIdentityManagement amazonIdentityManagement,Long uUid,String userName) throws Exception{
            try{
               ListSigningCertificatesRequest scRq = new ListSigningCertificatesRequest().withUserName(userName);
               ListSigningCertificatesResult scRe = amazonIdentityManagement.listSigningCertificates(scRq);
               List<SigningCertificate> certificates = scRe.getCertificates();
               for(SigningCertificate certificate:certificates){
               	String certificateId = certificate.getCertificateId();
               	String status = certificate.getStatus();
               	Date uploadDate = certificate.getUploadDate();
               	
               	// The certificate id is stored in and matched against the THUMBPRINT column, so
               	// that column holds the value returned by getCertificateId.
               	DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER_SIGNING_CERTIFICATE", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_SIGNING_CERTIFICATE", "AWS_IAM_USER_UID"), uUid, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_SIGNING_CERTIFICATE", "THUMBPRINT"), certificateId, QueryConstants.EQUAL)));
               	if(dobj.containsTable("CIEM_AWS_IAM_USER_SIGNING_CERTIFICATE")){
               			Row row = dobj.getFirstRow("CIEM_AWS_IAM_USER_SIGNING_CERTIFICATE");
               			row.set("CREATED_TIME", new Timestamp(uploadDate.getTime()));
						row.set("STATUS", "Active".equals(status));
						dobj.updateRow(row);
               	}else{
               			Row row = new Row("CIEM_AWS_IAM_USER_SIGNING_CERTIFICATE");
						row.set("AWS_IAM_USER_UID", uUid);
						row.set("CREATED_TIME", new Timestamp(uploadDate.getTime()));
						row.set("THUMBPRINT", certificateId);
						row.set("STATUS", "Active".equals(status));
						dobj.addRow(row);
               	}
				CIEMLookupUtil.updateDO(dobj);
               }
            }catch(Exception exp){
            	log.log(Level.INFO, "syncUserSecurityCredentials awsIAMSigningCertificates", exp.getMessage());
            }
	}
	
	
	/**
	 * Returns the recorded access events of one ARN as a JSON object keyed by
	 * "source:name:resource", each value holding eventSource, eventName and resource. No account
	 * filter or date data is applied here.
	 */
	public static JSONObject getAccessMapDataForARN(String entityArn) throws DataAccessException {
		 JSONObject result = new JSONObject();

		 SelectQuery query0 = new SelectQueryImpl(new Table("CIEM_AWS_ACCESS_MAP","CIEM_AWS_ACCESS_MAP"));

         Column eventSource = Column.getColumn("CIEM_AWS_ACCESS_MAP","EVENT_SOURCE");
         Column eventName = Column.getColumn("CIEM_AWS_ACCESS_MAP","EVENT_NAME");
         Column resource = Column.getColumn("CIEM_AWS_ACCESS_MAP","RESOURCE");
         Column col0 = Column.createFunction("DISTINCT_ON",new Object[]{eventSource,eventName,resource});
         col0.setType(1);

		 // Retrieve all columns from CIEM_AWS_ACCESS_MAP
           Column col1 = Column.getColumn("CIEM_AWS_ACCESS_MAP", "*");
           query0.addSelectColumn(col1);
           Criteria crit0 = null;
         // Roles are matched on the real ARN, other entities on the ARN
         if(entityArn.contains(":role")){
             crit0 =  new Criteria(Column.getColumn("CIEM_AWS_ACCESS_MAP","REAL_ARN"), entityArn, 2);
         }else{
             crit0 =  new Criteria(Column.getColumn("CIEM_AWS_ACCESS_MAP","ARN"), entityArn, 2);
         }
         query0.setCriteria(crit0);
           // A single query with no join and no sort; the order of the returned rows follows the
           // persistence layer.
           DataObject dob = CIEMLookupUtil.getPersistence().get(query0);


		 if(dob.containsTable("CIEM_AWS_ACCESS_MAP")){
             Iterator itr1 = dob.getRows("CIEM_AWS_ACCESS_MAP");
             while(itr1.hasNext()){
                 JSONObject jObj = new JSONObject();
                 Row row = (Row)itr1.next();
                 String eventSourceStr = (String)row.get("EVENT_SOURCE");
                 String eventNameStr = (String)row.get("EVENT_NAME");
                 String resourceStr = (String)row.get("RESOURCE");

                 jObj.put("eventSource",eventSourceStr);
                 jObj.put("eventName",eventNameStr);
                 jObj.put("resource",resourceStr);

                 // Rows with the same source, name and resource share one key, so later rows
                 // overwrite earlier ones. A null resource appears as the text "null" in the key.
                 result.put(eventSourceStr+":"+eventNameStr+":"+resourceStr,jObj);
             }
         }

		return result;
	}

	/**
	 * Folds the access events of one ARN within one AWS auth account into the caller's
	 * collections. The keys of usedActionDayCount and usedActionWithCount are bare action names,
	 * while actionsWithResource and actionsWithoutResource hold "service:Action" strings. The
	 * collections are only added to, never cleared, so repeated calls accumulate.
	 */
	public static void getAccessMapData(Long aws_auth_id,String entityArn, Map<String, Set<String>> actionsWithResource, Set<String> actionsWithoutResource,Map<String,Long> usedActionWithCount,Map<String,Long> usedActionDayCount,Set<String> allActions) throws com.adventnet.persistence.DataAccessException{
		SelectQuery query0 = new SelectQueryImpl(new Table("CIEM_AWS_ACCESS_MAP","CIEM_AWS_ACCESS_MAP"));
		Column eventSource = Column.getColumn("CIEM_AWS_ACCESS_MAP","EVENT_SOURCE");
		Column eventName = Column.getColumn("CIEM_AWS_ACCESS_MAP","EVENT_NAME");
		Column resource = Column.getColumn("CIEM_AWS_ACCESS_MAP","RESOURCE");
		Column col0 = Column.createFunction("DISTINCT_ON",new Object[]{eventSource,eventName,resource});
		col0.setType(1);
		Column col1 = Column.getColumn("CIEM_AWS_ACCESS_MAP","*");
		query0.addSelectColumn(col1);
		Column col2 = Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS","*");
		query0.addSelectColumn(col2);
		// The inner join drops access-map rows that have no matching query-details row, and it
		// brings those details rows into the same DataObject for the lookup inside the loop.
		query0.addJoin(new Join("CIEM_AWS_ACCESS_MAP", "CIEM_AWS_ATHENA_QUERY_DETAILS",  new String[]{"ATHENA_QUERY_UID"},  new String[]{"UID"}, Join.INNER_JOIN));

		Column arn=null;
		Criteria crit0 = null;
		if(entityArn.contains(":role")){
			arn = Column.getColumn("CIEM_AWS_ACCESS_MAP","REAL_ARN");
			crit0 =  new Criteria(arn, entityArn, 2);
		}else{
			arn = Column.getColumn("CIEM_AWS_ACCESS_MAP","ARN");
			crit0 =  new Criteria(arn, entityArn, 2);
		}

		// Both conditions must hold: the ARN match and the query details belonging to aws_auth_id.
		query0.setCriteria(crit0.and((new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL))));
		//sort
		List<SortColumn> orderbyList0  = new ArrayList<>();
		Column eventSource1 = Column.getColumn("CIEM_AWS_ACCESS_MAP","EVENT_SOURCE");
		SortColumn sc0= new SortColumn(eventSource1, true, false,null);
		orderbyList0.add(sc0);
		Column eventName1 = Column.getColumn("CIEM_AWS_ACCESS_MAP","EVENT_NAME");
		SortColumn sc1= new SortColumn(eventName1, true, false,null);
		orderbyList0.add(sc1);
		Column resource1 = Column.getColumn("CIEM_AWS_ACCESS_MAP","RESOURCE");
		SortColumn sc2= new SortColumn(resource1, true, false,null);
		orderbyList0.add(sc2);
		// Sorting by source, name and resource makes the rows of one action arrive together, in
		// the same order on every call.
		query0.addSortColumns(orderbyList0);
		DataObject dob = CIEMLookupUtil.getPersistence().get(query0);

		// Only event sources with this suffix are mapped to a service prefix; any other source is
		// used unchanged as the service.
		String suffix = ".amazonaws.com";
		if(dob.containsTable("CIEM_AWS_ACCESS_MAP")){
			Iterator itr1 = dob.getRows("CIEM_AWS_ACCESS_MAP");
			while(itr1.hasNext()){
			    long diffInDays = 0;
				Row row = (Row)itr1.next();

				//find days changes
				Long athenaUid = (Long)row.get("ATHENA_QUERY_UID");
				Criteria cri = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "UID"), athenaUid, QueryConstants.EQUAL);
				// Reads from the rows already joined in dob, so no further query runs. If several
				// rows matched, the last one would set diffInDays.
				Iterator itr2 = dob.getRows("CIEM_AWS_ATHENA_QUERY_DETAILS",cri);
				while(itr2.hasNext()){
					Row row1 = (Row)itr2.next();
					Timestamp lastActivityTime = (Timestamp)row1.get("PARTITION_DATE");

					Timestamp currentTime = new Timestamp(System.currentTimeMillis());
					// Whole days since PARTITION_DATE, by integer division by 86,400,000 ms; for
					// example, 36 hours ago gives 1 and 20 hours ago gives 0.
					long diffInMillis = currentTime.getTime() - lastActivityTime.getTime();

					// Convert milliseconds to days
					diffInDays = diffInMillis / (1000 * 60 * 60 * 24);

				}



				String rowService = (String)row.get("EVENT_SOURCE");
				String rowAction = (String)row.get("EVENT_NAME");
				String rowResource = (String)row.get("RESOURCE");
				// EVENT_COUNT is stored as text; null counts as 0, and a value that is not a whole
				// number makes Long.valueOf throw out of the method.
				String event_count1 = (String)row.get("EVENT_COUNT");
				long event_count = 0L;
				if(event_count1!=null){
					event_count = Long.valueOf(event_count1);
				}
				//get longer service prefix
				String service =rowService;
				// A suffixed source with no known prefix is skipped entirely, so it adds nothing
				// to any collection.
				if(rowService!=null && rowService.endsWith(suffix)){
					String service_prefix=AwsServices.getServicePrefix(rowService);
					if(service_prefix!=null){
						service=service_prefix;
					}else{
						continue;
					}
				}

				//get full action, skip events without a matching action
                String matchedAction =AWSServiceMatcher.getClosestMatchingAction(service, rowAction);
                if (matchedAction != null) {
                    rowAction = matchedAction;
                }else{
                	continue;
               	}

				// serviceAction is the "service:Action" form that is checked against allActions
				// and stored in both resource collections.
				String serviceAction = service+":"+rowAction;
				//not add when its not match
				if(!allActions.isEmpty() && !AWSIAMPolicyExtractor.isActionPresent(allActions, serviceAction)){
					continue;
				}

                //last used day
                if (usedActionDayCount.containsKey(rowAction)) {
                    // Keeps the smallest day gap seen for the action, so the map holds how many
                    // days ago it was last used; for example, rows with 5 and 2 days leave 2.
                    long currentCount = usedActionDayCount.get(rowAction);
                    if(currentCount>diffInDays){
                        usedActionDayCount.put(rowAction,diffInDays);
                    }
                }else {
                    usedActionDayCount.put(rowAction,diffInDays);
                }

                //event count
				if (usedActionWithCount.containsKey(rowAction)) {
					// Sums the counts across all rows, resources and partitions; for example,
					// counts 3 and 4 give 7.
					long currentCount = usedActionWithCount.get(rowAction);
					usedActionWithCount.put(rowAction,currentCount+event_count);
				}else {
					usedActionWithCount.put(rowAction,event_count);
				}



				List<String> arns = new ArrayList<>();
				// A resource that is null or the literal "empty" yields no ARNs, so the row is
				// handled as an action without a resource.
				if(rowResource!=null && !("empty".equals(rowResource))){
					arns = formatArns(rowResource);
				}

				if (arns.isEmpty()) {
					// An action is added here only if no resource set holds it yet. An action
					// first seen without a resource stays in this set even if a later row adds it
					// under a resource.
					if(actionsWithResource.values().stream().noneMatch(actions -> actions.contains(serviceAction))){
						actionsWithoutResource.add(serviceAction);
					}
					continue;
				}else{
					for (String arn1 : arns) {
						// Each ARN collects every service:Action used on it; the same action on
						// two ARNs appears in both sets.
						actionsWithResource.computeIfAbsent(arn1, k -> new HashSet<>()).add(serviceAction);
					}
				}
			}
		}
	}

	/**
	 * Extracts the arn values from text shaped like "[{arn=A, accountid=X, type=T}, {arn=B,
	 * accountid=Y, type=U}]". Tracing that input: the brackets are stripped, the text is split at
	 * ", " before "{", each part loses its braces and is split into key=value pairs, and the
	 * result is [A, B].
	 */
	private static List<String> formatArns(String input) {
        List<String> arns = new ArrayList<>();

        // Split the input string into individual objects
        String[] objects = input.substring(1, input.length() - 1).split(", (?=\\{)"); // Split objects

        // Each element still carries its braces here; the first and last characters are removed
        // next, without being checked.
        for (String object : objects) {
            // Remove outer curly braces and split the object into key-value pairs
            object = object.substring(1, object.length() - 1); // Remove curly braces
            // Pairs are split on ", ", so a value that itself contains ", " is cut at that point.
            String[] parts = object.split(", ");

            String arn = null;
            String accountId = null;
            String type = null;

            // Extract values for arn, accountid, and type
            for (String part : parts) {
                // The split is on every "=", so keyValue[1] holds only the text up to the next
                // "="; keys other than arn, accountid and type are ignored.
                String[] keyValue = part.split("=");
                String key = keyValue[0];
                String value = keyValue[1];

                switch (key) {
                    case "arn":
                        arn = value;
                        break;
                    case "accountid":
                        accountId = value;
                        break;
                    case "type":
                        type = value;
                        break;
                }
            }

            // Add to list if an ARN was found
            if (arn != null) {
                // Objects without an arn key add nothing, so the list can be shorter than the
                // number of objects; accountId and type are read but not returned.
                arns.add(arn);
            }
        }

		return arns;
	}

	/**
	 * Builds a new IAM client for the account's home region from the account's stored credentials.
	 * Proxy settings are applied only when awsProxySettings returns a value, and that method is
	 * called twice.
	 */
	public static AmazonIdentityManagement getAWSIAMClient(Long aws_auth_id) throws Exception {
		AWSProxySetup proxyObj = new AWSProxySetup();
			AWSCredentials awscred = ConfigurationManager.getAwsCredentials(aws_auth_id);
			String region = ConfigurationManager.getHomeRegion(aws_auth_id);
			AmazonIdentityManagementClientBuilder clientBuilder = AmazonIdentityManagementClientBuilder
					.standard()
					.withRegion(region)
					.withCredentials(new AWSStaticCredentialsProvider(awscred));
			// With no proxy settings, the builder keeps the SDK's default client configuration.
			if(proxyObj.awsProxySettings()!=null){
				clientBuilder.withClientConfiguration(proxyObj.awsProxySettings());
			}

		return clientBuilder.build();
	}

	/**
	 * Returns the text after the last slash of the ARN. For example,
	 * "arn:aws:iam::111122223333:role/ops/Deployer" gives "Deployer", because the leading greedy
	 * group consumes up to the final slash.
	 */
	public static String extractEntityNameFromARN(String arn) {
		Pattern pattern = Pattern.compile(".+\\/(.+)$");
		Matcher matcher = pattern.matcher(arn);

		// find() needs at least one character before and after a slash; an ARN without a slash,
		// such as an account root ARN, throws IllegalArgumentException.
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			throw new IllegalArgumentException("Invalid ARN format");
		}
	}

}
